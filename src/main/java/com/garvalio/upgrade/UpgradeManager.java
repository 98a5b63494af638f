/*
 * Tracks whether the paid upgrade is active, caching the answer in a static UpgradeState and
 * persisting it in the "sailform_prefs" SharedPreferences. Both the stored entry's key and its
 * value are derived from the device's ANDROID_ID by XORing hex byte pairs with two integer
 * resources, so isUpgraded recomputes the expected value and compares it with the stored string.
 * setUpgradeState updates the cached state and, unless it is UNKNOWN, writes or removes the entry
 * on the UI thread through storeUpgrade. Concrete subclasses, obtained from the application
 * object, supply the availability check and the asynchronous queries.
 */
package com.garvalio.upgrade;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.ApplicationHolder;
import com.garvalio.MiscIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.ThreadManager;

public abstract class UpgradeManager {
	/**
	 * UNKNOWN means no result yet; only ENABLED short-circuits isUpgraded, and UNKNOWN is the one
	 * state setUpgradeState does not persist.
	 */
	public enum UpgradeState
	{
		UNKNOWN,
		ENABLED,
		DISABLED,
	}
	
	private static String tag = "SF";
	private static boolean debugEnabled = false;

	/**
	 * Process-wide cache shared by every caller; it starts UNKNOWN and is changed only by
	 * checkAndSetUpgrade and setUpgradeState.
	 */
	private static UpgradeState upgradeState = UpgradeState.UNKNOWN;

	public static void verifyUpgrade(final Activity activity, final Runnable callback)
	{
		// The subclass instance comes from the application, cast to ScannerView; a null result or
		// an unavailable upgrade means no query is made.
		UpgradeManager billingManager = ((ScannerView)ApplicationHolder.getApplication()).getUpgradeManager(activity);
		if (billingManager != null && billingManager.isUpgradeAvailable())
		{
			billingManager.queryUpgrade(new UpgradeCallback() {
			});
		}
	}

	public static void checkAndSetUpgrade(final Activity activity, final Runnable callback)
	{
		// A stored match sets the state to ENABLED at once; otherwise the check is handed to the
		// ThreadManager so it runs off the calling thread.
		boolean isUpgraded = isUpgraded(activity);
		if (isUpgraded)
		{
			upgradeState = UpgradeState.ENABLED;
		}
		else
		{
			ThreadManager.getInstance().execute(new Runnable() {
				@Override
				public void run()
				{
					if (debugEnabled)
					{
						Log.d(tag, "checkAndSetUpgrade");
					}

					// Looked up inside the task rather than before it, so the manager is resolved
					// when the task actually runs.
					UpgradeManager billingManager = ((ScannerView)ApplicationHolder.getApplication()).getUpgradeManager(activity);
					if (billingManager != null && billingManager.isUpgradeAvailable())
					{
						billingManager.startUpgradeCheck(new UpgradeCallback() {
						});
					}
				}
			});
		}
	}

	public static boolean isUpgraded(Activity activity)
	{
		// A cached ENABLED answers without touching preferences; DISABLED and UNKNOWN both fall
		// through to the stored check.
		if (upgradeState == UpgradeState.ENABLED)
		{
			return true;
		}
		else
		{
			String deviceId = getDeviceId(activity);
			// The preference key is itself derived per device, so an entry written under one
			// device ID is not found under another.
			String bleKey = deriveKey(deviceId, activity.getResources().getInteger(MiscIds.upgrade));
			if (debugEnabled)
			{
				Log.d(tag, "ID="+deviceId+" key="+bleKey);
			}
			SharedPreferences sharedPref = activity.getSharedPreferences(
					"sailform_prefs", Context.MODE_PRIVATE);
			String value = sharedPref.getString(bleKey, null);

			// A missing or empty entry means not upgraded; a present entry counts only if it
			// equals the value derived with the second resource integer.
			if (!TextUtils.isEmpty(value))
			{
				String selectedValue = deriveKey(deviceId, activity.getResources().getInteger(MiscIds.upgradeValue));
				if (debugEnabled)
				{
					Log.d(tag, "Is Pro "+selectedValue+" == "+value);
				}
				if (selectedValue.equals(value))
				{
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Lower-cases the character and keeps it if it is a hex digit; anything else becomes a decimal
	 * digit taken from the position, e.g. 'z' at pos 4 gives '0'+4%9 = '4', and at pos 18 gives
	 * '0'.
	 */
	private static char toHexDigit(char in, int pos)
	{
		in = Character.toLowerCase(in);

		if (!Character.isDigit(in) && (in < 'a' || in > 'f'))
		{
			return (char)('0' + pos % 9);
		}
		else
		{
			return in;
		}
	}

	/**
	 * Reads the input two characters at a time, parses each pair as a hex byte, XORs it with
	 * magicNumber and appends the result in unpadded hex. For input "3a7f" and magic 5: 0x3a^5 =
	 * 0x3f gives "3f", 0x7f^5 = 0x7a gives "7a", so the result is "3f7a". A trailing odd character
	 * is skipped because the loop stops before length-1. Both characters of a pair get the pair's
	 * starting index, and results below 0x10 yield a single digit, so output length can vary.
	 */
	private static String deriveKey(String in, int magicNumber)
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder out = new StringBuilder();
		for (int index = 0, limit=in.length()-1; index< limit; index+=2)
		{
			sb.setLength(0);
			sb.append(toHexDigit(in.charAt(index), index));
			sb.append(toHexDigit(in.charAt(index+1), index));
			String hexValue=sb.toString();
			int num = Integer.parseInt(hexValue, 16);
			out.append(Integer.toHexString(num ^ magicNumber));
		}
		return out.toString();
	}

	public static void openProUpgrade(Context context)
	{
		Intent intent = new Intent();
		// Starts the upgrade screen by explicit package and class name; "title" and "message"
		// carry resolved strings while "ok" carries the resource id itself.
		intent.setClassName("com.garvalio.plus", "com.garvalio.plus.activities.ProUpgrade");
		intent.putExtra("title", context.getString(ResourceIds.proUpgrade));
		intent.putExtra("message", context.getString(com.garvalio.common.AppUtils.getAppConfig().getUpgradeMessageRes()));
		intent.putExtra("ok", ResourceIds.upgradeButton);
		context.startActivity(intent);
	}

	public static String getDeviceId(Context context)
	{
		ContentResolver cr = context.getContentResolver();

			// Normalizes the ID to exactly 16 characters: an empty or shorter ID is replaced by a
			// fixed fallback and a longer one is truncated, so deriveKey always sees eight pairs.
			String deviceId = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);

		if (TextUtils.isEmpty(deviceId) || deviceId.length() < 16)
		{
			if (debugEnabled)
			{
				Log.d(tag, "No Id. Using Default");
			}
			deviceId = "5bcd37cfc97d0bfa";
		}
		else if (deviceId.length() > 16)
		{
			deviceId = deviceId.substring(0, 16);
		}
		return deviceId;
	}

	public static UpgradeState getUpgradeState()
	{
		return upgradeState;
	}

	public static void storeUpgrade(final Activity activity, final boolean enabled)
	{
		// The write is posted to the UI thread, so it may run after this method returns; commit()
		// then writes synchronously on that thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				String deviceId = getDeviceId(activity);
				String bleKey = deriveKey(deviceId, activity.getResources().getInteger(MiscIds.upgrade));
				if (debugEnabled)
				{
					Log.d(tag, "ID="+deviceId+" key="+bleKey);
				}
				SharedPreferences sharedPref = activity.getSharedPreferences(
						"sailform_prefs", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPref.edit();
				// Enabling stores the derived value under the derived key, exactly the pair
				// isUpgraded compares; disabling removes the key so isUpgraded reads null.
				if (enabled)
				{
					String selectedValue = deriveKey(deviceId, activity.getResources().getInteger(MiscIds.upgradeValue));
					if (debugEnabled)
					{
						Log.d(tag, "Value="+selectedValue);
					}
					editor.putString(bleKey, selectedValue);
				}
				else
				{
					editor.remove(bleKey);
					if (debugEnabled)
					{
						Log.d(tag, "Remove Key");
					}
				}
				editor.commit();
			}
		});
	}

	public static void setUpgradeState(Activity activity, UpgradeState upgradeState)
	{
		if (debugEnabled)
		{
			Log.d(tag, "OnBillingResultListener setState from "+UpgradeManager.upgradeState+" to "+upgradeState);
		}
		// The cache changes immediately while persistence happens later through storeUpgrade;
		// UNKNOWN only resets the cache and leaves the stored entry as it was.
		UpgradeManager.upgradeState = upgradeState;

		if (upgradeState != UpgradeState.UNKNOWN)
		{
			storeUpgrade(activity, upgradeState == UpgradeState.ENABLED);
		}
	}

	/**
	 * Switches the main launcher icon on the phone menu. Only one icon can be enabled at a time.
	 * @param activity
	 * @param isPlusUpgraded
	 */
	public static void switchLauncherIcon(Activity activity, boolean isPlusUpgraded)
	{
		// Two components of the same package act as alternative launcher entries; each branch
		// below leaves one enabled and the other disabled.
		ComponentName componentNamePro = new ComponentName("com.garvalio.plus",
				"com.garvalio.plus.MainAct_pro");
		ComponentName componentNamePlus = new ComponentName("com.garvalio.plus",
				"com.garvalio.plus.MainAct_plus");

		PackageManager pm = activity.getPackageManager();

		if (isPlusUpgraded)
		{
			if (debugEnabled)
			{
				Log.d(tag, "isPlusUpgraded true");
			}
			int enabledState = pm.getComponentEnabledSetting(componentNamePlus);
			if (debugEnabled)
			{
				Log.d(tag, "getComponentEnabledSetting="+enabledState);
			}
			// DEFAULT counts as enabled here, so the plus entry is treated as active until
			// explicitly disabled; once switched it reads DISABLED and the else branch only logs.
			if ((enabledState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) ||
					(enabledState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT))
			{
				if (debugEnabled)
				{
					Log.d(tag, "Switching Icon COMPONENT_ENABLED_STATE_DISABLED");
				}
				// The pro entry is enabled before the plus entry is disabled, and DONT_KILL_APP
				// keeps the running process alive so the alert below can still start.
				pm.setComponentEnabledSetting(componentNamePro, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(componentNamePlus,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

				// message that icon was switched.
				activity.startActivity(AlertAct.createIntent(activity, activity.getString(ResourceIds.enablePro),
						activity.getString(com.garvalio.common.AppUtils.getAppConfig().getUpgradeIconRes()),
						AlertAct.CancelType.NONE));
			}
			else
			{
				if (debugEnabled)
				{
					Log.d(tag, "Icon ALready Switched");
				}
			}
		}
		else
		{
			if (debugEnabled)
			{
				Log.d(tag, "isPlusUpgraded false");
			}

			// The downgrade path applies both settings without reading the current state and shows
			// no alert.
			pm.setComponentEnabledSetting(componentNamePro, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			pm.setComponentEnabledSetting(componentNamePlus, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * The static helpers call isUpgradeAvailable first and only then either query method.
	 */
	public abstract boolean isUpgradeAvailable();
	public abstract void queryUpgrade(UpgradeCallback callback);
	public abstract void startUpgradeCheck(UpgradeCallback callback);
	/**
	 * Has no methods; the callbacks created above are empty anonymous instances.
	 */
	public interface UpgradeCallback
	{
	}
}
