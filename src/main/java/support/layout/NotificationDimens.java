/*
 * Int constants under notification and compat button dimension names. Every field except
 * default_gap is a compile-time constant that the compiler copies into each class using it, so
 * changing one needs those classes recompiled. The compat_ and notification_ entries hold the same
 * values as the like-named fields of RecyclerDimens.
 */
package support.layout;

public final class NotificationDimens
{
    public static final int compat_button_inset_horizontal_material = 2130968593;
    public static final int compat_button_inset_vertical_material = 2130968594;
    public static final int compat_button_padding_horizontal_material = 2130968595;
    public static final int compat_button_padding_vertical_material = 2130968596;
    public static final int compat_control_corner_material = 2130968597;
    public static final int compat_notification_large_icon_max_height = 2130968598;
    public static final int compat_notification_large_icon_max_width = 2130968599;
    /**
     * Blank final given its single allowed assignment in the static block below. It is therefore
     * read at run time, and reading it from another class first initializes NotificationDimens.
     */
    public static final int default_gap;
    public static final int notification_action_icon_size = 2130968690;
    public static final int notification_action_text_size = 2130968691;
    public static final int notification_big_circle_margin = 2130968692;
    public static final int notification_content_margin_start = 2130968693;
    public static final int notification_large_icon_height = 2130968694;
    public static final int notification_large_icon_width = 2130968695;
    public static final int notification_main_column_padding_top = 2130968696;
    public static final int notification_media_narrow_margin = 2130968697;
    public static final int notification_right_icon_size = 2130968698;
    public static final int notification_right_side_padding_top = 2130968699;
    public static final int notification_small_icon_background_padding = 2130968700;
    public static final int notification_small_icon_size_as_large = 2130968701;
    public static final int notification_subtext_size = 2130968702;
    public static final int notification_top_pad = 2130968703;
    public static final int notification_top_pad_large_text = 2130968704;

    /**
     * Runs once at class initialization, before any outside read of default_gap can see the value.
     */
    static
    {
        default_gap = 2130968603;
    }
}
