/*
 * Shows a help icon that opens a help popup over the nearest enclosing PopupViewLayout. Its text
 * resource comes from the help_text attribute or setHelp, and is -1 when the attribute is absent.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;

import com.garvalio.DrawableIds;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.HelpTextPopupView;

public class HelpButton extends ImageButton implements View.OnClickListener
{
	private int helpResId;

	public HelpButton(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	@Override
	public void onClick(View view)
	{
		// With no PopupViewLayout ancestor a click does nothing. A button in the top quarter of
		// the layout gets arrow TOP anchored at its bottom, else BOTTOM at its top: height 800,
		// offset 150 gives TOP.
		ViewParent viewParent = this.getParent();
		while (viewParent != null)
		{
			if (viewParent instanceof PopupViewLayout)
			{		
				PopupViewLayout popupLayout = (PopupViewLayout)viewParent;
				
			    Rect thisRect = SailUtils.getScreenRect(HelpButton.this);
			    Rect offsetRect = SailUtils.getScreenRect(popupLayout);
			    int top = thisRect.top - offsetRect.top;
			    BasePopup.ArrowPosition position = BasePopup.ArrowPosition.BOTTOM;
			    if (top < offsetRect.height() / 4)
			    	position = BasePopup.ArrowPosition.TOP;
				// The context must be an Activity.
				HelpTextPopupView helpPopup = new HelpTextPopupView((Activity)this.getContext(), "Help", 0, position, null);
				helpPopup.setHelpText(this.helpResId);
				int y = position == BasePopup.ArrowPosition.BOTTOM ? thisRect.top : thisRect.bottom;
				popupLayout.showPopupAt(helpPopup, thisRect.centerX(), y, true);
				break;
			}
			viewParent = viewParent.getParent();
		}
	}

	@Override
	protected void onFinishInflate()
	{
		setOnClickListener(this);
		super.onFinishInflate();
	}

	public void setHelp(int helpId)
	{
		this.helpResId = helpId;
	}
	
	public HelpButton(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
	    // attributeSet is read without a null check, so this constructor needs one.
	    this.helpResId = attributeSet.getAttributeResourceValue("http://garvalio.com/schema", "help_text", -1);
	    this.setImageResource(DrawableIds.ic_help);
	}
}
