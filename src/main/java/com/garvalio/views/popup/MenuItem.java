/*
 * Value object for one ButtonBar entry: an id, an enabled flag, and a constructor-chosen mix of
 * text resource or label, static icon, and icon given as a drawable or a resource id. getIcon
 * loads the icon resource on the first call and caches it, and getLabel resolves the text resource
 * on the first call when no label was given.
 */
package com.garvalio.views.popup;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MenuItem {
    private int textResId;
    private String label;
    private Drawable staticIcon;
    private int iconResId;
    private Drawable cachedIcon;
    private boolean enabled;
    /**
     * Boxed, but every constructor sets it, so getId always has a value to unbox.
     */
    private Integer id;

    public MenuItem(Drawable staticIcon, int id, Drawable cachedIcon, boolean enabled) {
        this.staticIcon = staticIcon;
        this.id = id;
        this.cachedIcon = cachedIcon;
        this.enabled = enabled;
    }

    public MenuItem(Drawable staticIcon, int id, int cachedIconId, boolean enabled) {
        this.staticIcon = staticIcon;
        this.id = id;
        this.iconResId = cachedIconId;
        this.enabled = enabled;
    }

    public MenuItem(int textResId, int id, Drawable cachedIcon, boolean enabled) {
        this.textResId = textResId;
        this.id = id;
        this.cachedIcon = cachedIcon;
        this.enabled = enabled;
    }

    public MenuItem(int textResId, int id, int iconResId, boolean enabled) {
        this.textResId = textResId;
        this.id = id;
        this.iconResId = iconResId;
        this.enabled = enabled;
    }

    public MenuItem(String label, int id, int iconResId, boolean enabled) {
        this.label = label;
        this.id = id;
        this.iconResId = iconResId;
        this.enabled = enabled;
    }

    public Drawable getIcon(Resources resources) {
        if (cachedIcon == null) cachedIcon = resources.getDrawable(iconResId);
        return cachedIcon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getId() {
        return id;
    }

    public String getLabel(Resources resources) {
        // A text resource id of 0 or less leaves the label null, which MenuButton treats as no
        // text.
        if (label == null  && textResId > 0) label = resources.getString(textResId);
        return label;
    }

    public Drawable getStaticIcon() {
        return staticIcon;
    }
}
