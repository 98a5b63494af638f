/*
 * Lists the four places an exported report can go, each tied to a string resource for its label,
 * and turns them into list box items for picking one. The companion builds the items directly from
 * Resources, or lazily inside an rx Single that reads the resources from a Context when
 * subscribed. parse maps a stored constant name back to a destination, with a fallback.
 */
package com.garvalio.export.report;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.views.listBox.ListBoxObjectItem;

import kotlin.jvm.internal.Intrinsics;
import rx.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public enum ExportDestination
{
	EMAIL(ResourceIds.destEmail),
	FILE_ONLY(ResourceIds.destFileOnly),
	GOOGLE_DRIVE(ResourceIds.destDrive),
	DROPBOX(ResourceIds.destDropbox);

	/**
	 * String resource id that buildItems resolves with getString to show as the destination's
	 * label.
	 */
	private  final int labelRes;

	ExportDestination(int labelRes)
	{
		this.labelRes = labelRes;
	}

	public final int getLabelRes() {
		return labelRes;
	}

	public static final Companion companion = new Companion();

	public static final class Companion
	{
		private Companion()
		{
		}

		/**
		 * Makes one item per constant in declaration order and marks as selected only the one
		 * equal to current, so a null current selects none.
		 */
		public final List<ListBoxObjectItem<ExportDestination>> buildItems(Resources resources, ExportDestination current)
		{
			Intrinsics.checkParameterIsNotNull(resources, "resources");
			ArrayList items = new ArrayList();


			for (ExportDestination destination : ExportDestination.values())
			{
				ListBoxObjectItem item = new ListBoxObjectItem(destination, resources.getString(destination.getLabelRes()), destination == current, -1, -1, -1);
				items.add(item);
			}

			return (List) items;
		}

		public final Single<List<ListBoxObjectItem<ExportDestination>>> buildItemsAsync(Context context, ExportDestination current)
		{
			Intrinsics.checkParameterIsNotNull(context, "context");
			// Nothing runs until the Single is subscribed; the callable then builds the items from
			// the context's resources.
			Single single = Single.fromCallable(new DestinationItemsCallable(context, current));
			Intrinsics.checkExpressionValueIsNotNull(single, "Single.fromCallable { ge\u2026ntext.resources, match) }");
			return single;
		}

		/**
		 * Names must match a constant exactly: parse("EMAIL", FILE_ONLY) gives EMAIL, while
		 * parse("email", FILE_ONLY), null or an empty string give FILE_ONLY.
		 */
		public final ExportDestination parse(String value, ExportDestination defaultValue)
		{
			try
			{
				if (!TextUtils.isEmpty((CharSequence) value))
					defaultValue = ExportDestination.valueOf(value != null ? value : "");

			} catch (IllegalArgumentException ignored)
			{
			}

			return defaultValue;
		}

		static final class DestinationItemsCallable
				implements Callable<List<ListBoxObjectItem<ExportDestination>>>
		{
			final Context context;
			final ExportDestination current;

			@Override
			public final List<ListBoxObjectItem<ExportDestination>> call()
			{
				Companion owner = ExportDestination.companion;
				Resources resources = this.context.getResources();
				Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
				return owner.buildItems(resources, this.current);
			}

			DestinationItemsCallable(Context context, ExportDestination current)
			{
				this.context = context;
				this.current = current;
			}
		}
	}
}
