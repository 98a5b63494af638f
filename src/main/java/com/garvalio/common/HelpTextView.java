package com.garvalio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.HelpTextPopupView;

/**
 * Displays text and a small icon which displays <code>HelpTextPopupView</code>
 * The icon is drawn and sized based on the icon drawable <code>ic_help</code>	
 *   
 *   Use this as a normal <code>TextView</code>.  When layout is calculated, the text is moved
 *   2 pixels to the right of the icon
 *   
 */
public class HelpTextView extends TextView implements View.OnClickListener
{
	private int helpResId;
	private Drawable helpIcon;
	private boolean placeAbove;
	
	public HelpTextView(Context context, AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
	}

	@Override
	public void onClick(View view)
	{
		Rect hotRect;
		
		PopupViewLayout popupLayout = PopupViewLayout.getPopupLayout(this);
		hotRect = SailUtils.getScreenRect(this);
		// placeAbove gives a top arrow anchored under the view. Either way the popup points at the
		// icon's horizontal centre.
		if (placeAbove)
		{
			HelpTextPopupView helpPopup = new HelpTextPopupView(this.getContext(), "Help", 0, BasePopup.ArrowPosition.TOP, null);
			helpPopup.setHelpText(this.helpResId);
			popupLayout.showPopupAt(helpPopup, hotRect.left  + helpIcon.getIntrinsicWidth() / 2, hotRect.bottom, true);			
		}
		else
		{
			HelpTextPopupView helpPopup = new HelpTextPopupView(this.getContext(), "Help", 0, BasePopup.ArrowPosition.BOTTOM, null);
			helpPopup.setHelpText(this.helpResId);
			popupLayout.showPopupAt(helpPopup, hotRect.left  + helpIcon.getIntrinsicWidth() / 2, hotRect.top, true);
		}
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		helpIcon.draw(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate()
	{
		setOnClickListener(this);
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Centres the icon vertically. The left padding is set before super.onLayout so the text
		// is placed 2 px right of the icon.
		int helpTop = (bottom - top - helpIcon.getIntrinsicHeight()) / 2;
		helpIcon.setBounds(0, helpTop, helpIcon.getIntrinsicWidth(), helpTop + helpIcon.getIntrinsicHeight());
		setPadding(helpIcon.getIntrinsicWidth() + 2, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, heightSpec);
		int newWidth, newHeight;
		int measureSpec;
		measureSpec = MeasureSpec.getMode(widthSpec);
		// When the width is not fixed, it is the single-line text width plus the icon, the gap and
		// the right padding, capped at an AT_MOST limit. The height is kept from super.onMeasure.
		if (measureSpec == MeasureSpec.EXACTLY)
			newWidth = MeasureSpec.getSize(widthSpec);
		else
		{
			//adjust for the text to the right of the icon with 2 pixels padding
			newWidth = (int)getPaint().measureText(getText().toString());
			newWidth += helpIcon.getIntrinsicWidth() + 2 + getPaddingRight();
			if (measureSpec == MeasureSpec.AT_MOST)
				newWidth = Math.min(newWidth, MeasureSpec.getSize(widthSpec));
		}
		newHeight = getMeasuredHeight();
		this.setMeasuredDimension(newWidth, newHeight);
	}
	
	public void setHelpRes(int helpId)
	{
		this.helpResId = helpId;
	}
	
	public HelpTextView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
	    this.helpResId = attributeSet.getAttributeResourceValue("http://garvalio.com/schema", "help_text", -1);
	    // The "bottom" attribute sets placeAbove and defaults to false.
	    this.placeAbove = attributeSet.getAttributeBooleanValue("http://garvalio.com/schema", "bottom", false);
	    this.helpIcon = this.getContext().getResources().getDrawable(DrawableIds.ic_help);	    
	}
}
