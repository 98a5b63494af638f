/*
 * Works out which edition of the app is installed and which store it came from, and derives
 * upgrade, badge and title-bar choices from that pair. getAppType reads the edition from the
 * manifest meta-data on every call. getAppConfig takes the store from the application object. The
 * upgrade state is asked of UpgradeManager each time, so answers follow it without a cached copy
 * here. The store constants carry the upgrade target, icon and message resources that
 * getUpgradeIntent and getBadgeResource hand out.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garvalio.ApplicationHolder;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.activities.AlertAct.CancelType;
import com.garvalio.upgrade.UpgradeManager;

public class AppUtils
{
	/**
	 * Tag and switch for the debug logging in isUpgradedPlus; with debug false that log call is
	 * skipped.
	 */
	private static String logTag = "SF";
	private static boolean debug = false;

	/**
	 * Each constant describes one distribution store: a display name, resources for the market
	 * badge and upgrade screens, the target used to open the upgrade listing, and whether the
	 * upgrade may be bought there. The two BN entries carry -1 in place of the upgrade message and
	 * icon resources.
	 */
	public static enum StoreSource
	{
		GOOGLE("Google Play", ResourceIds.google_market, ResourceIds.upgrade, "market://details?id=com.garvalio.plus",
				"market://details?id=com.garvalio.pro", false, true,
				ResourceIds.proUpgradeMessageGoogle, ResourceIds.proIconUpgradeGoogle),
		AMAZON("Amazon Market", ResourceIds.amazon_market, ResourceIds.upgrade,
				"http://www.amazon.com/gp/mas/dl/android?p=com.garvalio.plus&showAll=1",
				"http://www.amazon.com/gp/mas/dl/android?p=com.garvalio.pro&showAll=1", false, true,
				ResourceIds.proUpgradeMessageAmazon, ResourceIds.proIconUpgradeAmazon),
		BNTRIAL("Barnes & Noble Market", ResourceIds.bn_market, ResourceIds.upgrade,
				"2940043891778", "2940147152126", true, false, -1, -1),
		BN("Barnes & Noble Market", ResourceIds.bn_market, ResourceIds.upgrade,
				"2940043891778", "2940147152126", false, false, -1, -1),
		;

		final String storeName;
		final int marketIconRes;
		final int upgradeTitleRes;
		final String upgradeUrl;
		private final int upgradeMessageRes;
		private final int upgradeIconRes;

		StoreSource(String storeName, int marketIconRes, int upgradeTitleRes, String bnUrl, String upgradeUrl, boolean supportsTrial, boolean supportsPurchase, int proUpgradeMessage, int proIconRes)
		{
			this.storeName = storeName;
			this.marketIconRes = marketIconRes;
			this.upgradeTitleRes = upgradeTitleRes;
			this.upgradeUrl = upgradeUrl;
			supportsUpgrade = supportsPurchase;
			upgradeMessageRes = proUpgradeMessage;
			upgradeIconRes = proIconRes;
		}

		public int getUpgradeIconRes()
		{
			return upgradeIconRes;
		}

		public int getUpgradeMessageRes()
		{
			return upgradeMessageRes;
		}

		/**
		 * True for GOOGLE and AMAZON and false for both BN entries; requiresUpgrade and
		 * needsPlusPurchase combine it with the edition.
		 */
		final boolean supportsUpgrade;

		Intent getIntentFor(CancelType cancelType)
		{
			// Only GARVALIO_PRO yields an intent; every other type returns null.
			switch (cancelType)
			{
				case GARVALIO_PRO:
				{
					// For BN the upgrade target is a product number passed as an extra to the
					// store's own details action rather than a URI; BNTRIAL is a different
					// constant and takes the VIEW branch below.
					if (this == BN)
					{
						Intent intent = new Intent();
						intent.setAction("com.bn.sdk.shop.details");
						intent.putExtra("product_details_ean", upgradeUrl);
						return intent;
					}
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(upgradeUrl));
					return intent;
				}
			}
			return null;
		}
	}

	/**
	 * Every constant enables all four feature flags, so the flags do not tell editions apart; the
	 * helpers below do, by comparing against GarvalioPlus and GarvalioPro and by reading the
	 * current upgrade state.
	 */
	public static enum GarvalioEdition
	{
		Garvalio("Garvalio", true, true, true, true),
		GarvalioPlus("GarvalioPlus", true, true, true, true),
		GarvalioPro("GarvalioPro", true, true, true, true),
		GarvalioRun("GarvalioRun", true, true, true, true),
		GarvalioDBA("GarvalioDBA", true, true, true, true);

		private String displayName;
		public final boolean allowsPlanning;
		public final boolean allowsSync;
		public final boolean allowsPrint;
		public final boolean allowsExport;

		GarvalioEdition(String name, boolean planning, boolean sync, boolean print, boolean export)
		{
			this.displayName = name;
			this.allowsPlanning = planning;
			this.allowsSync = sync;
			this.allowsPrint = print;
			this.allowsExport = export;
		}

		/**
		 * Example: GarvalioPlus installed from GOOGLE gives true, from BN gives false, and any
		 * other edition gives false whatever the store.
		 */
		public boolean requiresUpgrade()
		{
			return isPlusEdition() && getAppConfig().supportsUpgrade;
		}

		/**
		 * Once the upgrade state is ENABLED, every edition reports the fixed upgrade name, not
		 * just the Plus edition.
		 */
		public String getDisplayName()
		{
			if (UpgradeManager.getUpgradeState() == UpgradeManager.UpgradeState.ENABLED)
			{
				return "GarvalioPro Upgrade";
			}
			return displayName;
		}

		public boolean isPlusEdition()
		{
			return this == GarvalioPlus;
		}

		public boolean isUpgradedPlus()
		{
			if (debug)
			{
				Log.d(logTag, "Utils isPlusUpgrade " + UpgradeManager.getUpgradeState());
			}
			return UpgradeManager.getUpgradeState() == UpgradeManager.UpgradeState.ENABLED;
		}

		/**
		 * GarvalioPro counts on its own; any edition counts once the upgrade state is ENABLED,
		 * since isUpgradedPlus does not check the edition.
		 */
		public boolean isProOrUpgraded()
		{
			return this == GarvalioPro || isUpgradedPlus();
		}

		/**
		 * Same test as requiresUpgrade, but it turns false once the upgrade is ENABLED, so it
		 * picks out a Plus user who can still buy the upgrade from this store.
		 */
		public boolean needsPlusPurchase()
		{
			return isPlusEdition() && UpgradeManager.getUpgradeState() != UpgradeManager.UpgradeState.ENABLED && getAppConfig().supportsUpgrade;
		}

		public boolean isProUser()
		{
			return isProOrUpgraded();
		}

		/**
		 * The Plus edition on a store that sells the upgrade buys it in the app; every other case
		 * opens the store page.
		 */
		public boolean supportsInAppUpgrade()
		{
			return requiresUpgrade();
		}

		/**
		 * Masks the screen size bits and compares them with LARGE, so large and extra-large
		 * screens count as tablets and small or normal ones do not.
		 */
		public boolean isTablet()
		{
			Configuration config = ApplicationHolder.getApplication().getResources().getConfiguration();
			return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}

		public boolean isGpsAvailable()
		{
			return isProviderEnabled(LocationManager.GPS_PROVIDER);
		}

		public boolean isNetworkAvailable()
		{
			return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		/**
		 * The device checks above read the current state on every call, so nothing is cached to
		 * refresh.
		 */
		public void refresh()
		{
		}

		/**
		 * A missing location service yields false instead of throwing.
		 */
		private static boolean isProviderEnabled(String provider)
		{
			LocationManager lm = (LocationManager) ApplicationHolder.getApplication().getSystemService(Context.LOCATION_SERVICE);
			return lm != null && lm.isProviderEnabled(provider);
		}
	}

	/**
	 * The intent comes from whichever store getAppConfig reports, so the same cancel type opens a
	 * different target for each store.
	 */
	public static Intent getUpgradeIntent(CancelType cancelType)
	{
		return getAppConfig().getIntentFor(cancelType);
	}

	/**
	 * The tag is the current store's display name, so it differs per store; the logTag field is
	 * separate from it.
	 */
	public static String getLogTag()
	{
		return getAppConfig().storeName;
	}

	/**
	 * Example: the meta-data value "plus" gives GarvalioPlus. String switch cases compare exactly,
	 * so "Plus" matches nothing and falls through to the exception after the try block.
	 */
	public static GarvalioEdition getAppType(Context ctx)
	{
		try
		{
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle aBundle = ai.metaData;
			// Reads the manifest meta-data "garvalioType". A missing bundle or key throws
			// NullPointerException; a missing package or unknown value ends in
			// IllegalStateException.
			String garvalioAppType = aBundle.getString("garvalioType");
			switch (garvalioAppType)
			{
				case "garvalio":
				{
					return GarvalioEdition.Garvalio;
				}
				case "plus":
				{
					return GarvalioEdition.GarvalioPlus;
				}
				case "pro":
				{
					return GarvalioEdition.GarvalioPro;
				}
				case "run":
				{
					return GarvalioEdition.GarvalioRun;
				}
				case "dba":
				{
					return GarvalioEdition.GarvalioDBA;
				}
			}
		} catch (PackageManager.NameNotFoundException e)
		{
			// The lookup failure is only printed; control then reaches the same
			// IllegalStateException as an unknown value does.
			e.printStackTrace();
		}
		throw new IllegalStateException("getApplication failed");
	}

	/**
	 * Example: the Plus edition asking about GARVALIO_PRO gets the store's upgrade title resource;
	 * any other edition or cancel type gets the store's market icon.
	 */
	public static int getBadgeResource(Context context, CancelType upgradeTo)
	{
		if (upgradeTo == CancelType.GARVALIO_PRO && AppUtils.getAppType(context).isPlusEdition())
		{
			return AppUtils.getAppConfig().upgradeTitleRes;
		}
		return AppUtils.getAppConfig().marketIconRes;
	}

	/**
	 * The Plus edition switches to the Pro title image once UpgradeManager reports it upgraded;
	 * GarvalioRun uses the Pro image as well.
	 */
	public static int getTitleBarImage(Activity act)
	{
		switch (AppUtils.getAppType(act))
		{
			case Garvalio:
				return DrawableIds.garvalio_icon_title;
			case GarvalioDBA:
				return DrawableIds.garvalio_dba_icon_title;
			case GarvalioPlus:
			{
				if (UpgradeManager.isUpgraded(act))
				{
					return DrawableIds.garvalio_pro_icon_title;
				}
				return DrawableIds.garvalio_plus_icon_title;
			}
			case GarvalioPro:
				return DrawableIds.garvalio_pro_icon_title;
			case GarvalioRun:
				return DrawableIds.garvalio_pro_icon_title;
		}
		throw new IllegalStateException("getTitleBarImage app type error");
	}

	/**
	 * The application object must be a ScannerView; any other Application subclass makes this cast
	 * throw ClassCastException.
	 */
	public static StoreSource getAppConfig()
	{
		return ((ScannerView) ApplicationHolder.getApplication()).getStoreSource();
	}

}
