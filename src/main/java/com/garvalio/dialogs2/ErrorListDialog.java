/*
 * Shows a dialog that lists error messages under a header, placed near the top of the screen, with
 * an OK button that closes it. The constructor inflates the layout and sets the title and the
 * optional icons. It then builds an HTML body from the header string and the messages, and finally
 * moves the window to the top with a padding offset. setIcon and setTitleBarIcon return the dialog
 * so calls can be chained, and they act only for non-negative resource ids.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

import java.util.Iterator;
import java.util.List;

public class ErrorListDialog extends Dialog
{

    /**
     * Builds the body as "<h2>header</h2>" followed by each message and a "<br>", so messages
     * ["A","B"] under header "H" give "<h2>H</h2>A<br>B<br>". An empty list leaves only the
     * header. Message text goes into Html.fromHtml as is, so any tags inside a message are
     * rendered as markup.
     */
    public ErrorListDialog(Context context, int titleId, int titleBarIcon, int icon, int header, List<String> messages)
    {
        super(context, StyleIds.CustomDlgNoDim);
        setContentView(ViewIds2.dlg_show_errors);

        // no canceling by touching away
        setCanceledOnTouchOutside(false);

        // OK only dismisses the dialog; the caller receives no result.
        findViewById(ViewIds.ok).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        ((TextView)findViewById(ViewIds.title)).setText(titleId);
        setTitleBarIcon(titleBarIcon);

        setIcon(icon);

        // make the message
        StringBuilder sb = new StringBuilder();

        sb.append("<h2>");

        String h = context.getString(header);
        sb.append(h);
        sb.append("</h2>");

        Iterator<String> it = messages.iterator();

        while (it.hasNext())
        {
            sb.append(it.next());
            sb.append("<br>");
        }

        TextView mv = (TextView)findViewById(ViewIds.message);
        mv.setText(Html.fromHtml(sb.toString()));

        // Shows at top of screen
        getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        Resources appResources = context.getResources();

        // With TOP gravity, lp.y is the distance from the top edge. The dimension is converted to
        // whole pixels before use.
        int topOffset = appResources.getDimensionPixelOffset(DimenIds.dlgPadTop);
        lp.y = topOffset;

        getWindow().setAttributes(lp);
    }

    //--------------------------------------------------------------------------------------------------------
    // icon to show in the dialog
    //--------------------------------------------------------------------------------------------------------
    public ErrorListDialog setIcon(int resId)
    {
        // A negative id, such as -1, leaves the icon view as the layout defines it.
        // setTitleBarIcon follows the same rule.
        if (resId > -1)
        {
            ImageView iv = (ImageView) findViewById(ViewIds.icon);
            iv.setImageResource(resId);
            iv.setVisibility(View.VISIBLE);
        }
        return this;
    }

    //--------------------------------------------------------------------------------------------------------
    // icon to show in title bar
    //--------------------------------------------------------------------------------------------------------
    public ErrorListDialog setTitleBarIcon(int resId)
    {
        if (resId > -1)
        {
            ImageView iv = (ImageView) findViewById(ViewIds.titlebarIcon);
            iv.setImageResource(resId);
            iv.setVisibility(View.VISIBLE);
        }
        return this;
    }

}
