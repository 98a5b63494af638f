/*
 * Four integer ids in one gapless run, 2131165184 to 2131165187, each inlined into compiled
 * callers.
 */
package com.garvalio;

/** Integer resource ids. */
public final class MiscIds {
    public static final int cancel_button_image_alpha = 2131165184;
    public static final int status_bar_notification_info_maxnum = 2131165185;
    public static final int upgrade = 2131165186;
    public static final int upgradeValue = 2131165187;
}
