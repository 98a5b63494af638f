package com.garvalio.views.popup;

/** One row of a popup menu, as added by MenuPopup.addMenuItem. */
public class MenuSection {
    final int id;
    /** Zero or less means no icon. */
    final int iconRes;
    final int textResId;
    final boolean enabled;
    /** Reported to the menu listener when the row is picked, so it is the id given to addMenuItem. */
    final int position;

    MenuSection(int id, int iconRes, int textResId, boolean enabled) {
        this.id = id;
        this.iconRes = iconRes;
        this.textResId = textResId;
        this.enabled = enabled;
        this.position = id;
    }
}
