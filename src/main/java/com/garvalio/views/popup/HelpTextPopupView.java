/*
 * Shows one block of read-only help text inside the bubble popup, sized to the text and placed at
 * the top-left padding corner. setHelpText must run before the view is measured or laid out, since
 * both steps read the view it creates.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.garvalio.StyleIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;

public class HelpTextPopupView extends BubblePopupView
{
    /**
     * Null until setHelpText is called.
     */
    protected EditText helpText;

    public HelpTextPopupView(Context context, String popupId, int width, ArrowPosition pointer,
                             PopupCallback callback)
    {
        super(context, popupId, width, pointer, callback);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The only child, laid out at its measured size inside the padding.
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = l + helpText.getMeasuredWidth();
        int b = t + helpText.getMeasuredHeight();
        helpText.layout(l, t, r, b);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height left after vertical padding caps both maxHeight and the height spec, so long
        // text stays within the view; the width spec is passed through unchanged.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int availableHeight = heightSize - (getPaddingTop() + getPaddingBottom());
        helpText.setMaxHeight(availableHeight);
        int helpHeight = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        helpText.measure(widthMeasureSpec, helpHeight);

        setMeasuredDimension(helpText.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
            helpText.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    public void setHelpText(int messageText)
    {
        Context c = getContext();
        helpText = (EditText)LayoutInflater.from(c).inflate(ViewIds2.read_only_edit_text, null);
        // -1 means no message resource, and a fixed fallback text is shown.
        if (messageText == -1)
            helpText.setText("Opps. Help is missing. Let us know at info@vendor.example");
        else
        {
            String text = c.getString(messageText);
            // The resource string is parsed as HTML, with embedded images resolved through the
            // shared renderer's image getter.
            Spanned name = Html.fromHtml(text, FormRenderer.getInstance().getImageGetter(), null);
            helpText.setText(name);
        }
        helpText.setTextAppearance(c, StyleIds.TextAppearance_Help);
        // Each call inflates and adds a new view; measure and layout use only the latest one.
        addView(helpText);
    }
}
