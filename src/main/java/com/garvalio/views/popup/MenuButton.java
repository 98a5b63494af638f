/*
 * Image button that draws its current MenuItem: the item's icon centred from the inset downward,
 * the label through the shared FormRenderer, and the static icon along the bottom edge. setItem
 * stores the item, loads its icon, tags the view with the item id and marks the button selected
 * when the item is disabled; onDraw reads the item, so setItem must run before the first draw.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.garvalio.common.FormRenderer;

public class MenuButton extends ImageButton {

    FormRenderer theme;
    Drawable drawable;
    int inset;
    MenuItem item;

    public MenuButton(Context context, int topMargin) {
        super(context);
        theme = FormRenderer .getInstance();
        this.inset = topMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            // The icon's bottom is capped at the height minus the bubble chrome. Example: inset
            // 10, an icon 48 high, and a view 60 high with chrome 12 give a bottom of 48 instead
            // of 58.
            int max = getHeight() - theme.getBubbleChromeHeight();
            int pos = inset + drawable.getIntrinsicHeight();
            if (pos > max) pos = max;
            theme.drawCenteredDrawable(canvas, drawable, inset, pos, getWidth());
        }
        String label = item.getLabel(getResources());
        if (!TextUtils.isEmpty(label)) {
            theme.drawBubbleText(canvas, label, getHeight(), getWidth());
        }
        if (item.getStaticIcon() != null) {
            int height = getHeight();
            int y = item.getStaticIcon().getIntrinsicHeight();
            theme.drawCenteredDrawable(canvas, item.getStaticIcon(), height - y, height, getWidth());
        }
    }


    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setItem(MenuItem item) {
        this.item = item;
        drawable = item.getIcon(getResources());
        setTag(this.item.getId());
        setSelected(!item.isEnabled());
     }
}
