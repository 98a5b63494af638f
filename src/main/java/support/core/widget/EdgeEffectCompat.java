/*
 * Calls EdgeEffect.onPull with displacement on API 21 and up; older releases get the one-argument
 * form, and displacement is dropped.
 */
package support.core.widget;

import android.os.Build;
import android.widget.EdgeEffect;

public final class EdgeEffectCompat {

	public static void onPull(EdgeEffect edgeEffect,
	                          float deltaDistance,
	                          float displacement) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			edgeEffect.onPull(deltaDistance, displacement);
		} else {
			edgeEffect.onPull(deltaDistance);
		}
	}
}
