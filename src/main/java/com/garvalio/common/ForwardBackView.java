/*
 * Lays out a left image button, a centre button and a right image button in one row and draws one
 * or two lines of text over the centre button. onFinishInflate creates the buttons tagged 1, 2 and
 * 3, and each click reaches the ButtonClickListener with that tag. setup supplies the icons,
 * listener and both paints, so it must follow inflation and precede any text; layoutText reruns
 * after setup, setText and each layout.
 */
package com.garvalio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.garvalio.DrawableIds;

public class ForwardBackView extends ViewGroup implements View.OnClickListener
{

	public static interface ButtonClickListener {
		public void onButtonClick(ForwardBackView view, View button, int tag);
	}

	private String primaryText, secondaryText;
	private Paint primaryPaint, secondaryPaint;
	private int textY, primaryX, secondaryX;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private int width, height;
	private Button centerButton;

	private ButtonClickListener listener;

	public ForwardBackView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	/**
	 * Centres each line over the centre button: left 80, width 200, text 60 give x = 150. A lone
	 * primary line is centred vertically; with secondary text, textY is 5 so both lines start near
	 * the top.
	 */
	private void layoutText()
	{
		if (!TextUtils.isEmpty(primaryText))
		{
			primaryX = centerButton.getLeft() + centerButton.getWidth() / 2 - (int)(primaryPaint.measureText(primaryText) / 2);
			if (TextUtils.isEmpty(secondaryText))
				textY = (height - (int)primaryPaint.getFontSpacing()) / 2;

		}
		if (!TextUtils.isEmpty(secondaryText))
		{
			secondaryX = centerButton.getLeft() + centerButton.getWidth() / 2 - (int)(secondaryPaint.measureText(secondaryText) / 2);
			textY = 5;
		}

	}

	public void setup(int leftButtonResourceId, int rightButtonResourceId, ButtonClickListener listener, FormRenderer renderer)
	{
		leftButton.setImageResource(leftButtonResourceId);
		rightButton.setImageResource(rightButtonResourceId);
		this.listener = listener;
		primaryPaint = renderer.getCtrlBigPaint();
		secondaryPaint = renderer.getCtrlSmallPaint();
		layoutText();
		this.invalidate();
	}

	public void setText(String primary, String secondary)
	{
		primaryText = primary;
		secondaryText = secondary;
		this.layoutText();
		this.invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children draw first so the text lies over them; subtracting the negative ascent turns
		// the top into a baseline. Nothing is drawn when primary text is empty, even with
		// secondary text set.
		super.dispatchDraw(canvas);
		if (!TextUtils.isEmpty(primaryText))
		{
			if (TextUtils.isEmpty(secondaryText))
				canvas.drawText(primaryText, primaryX, textY - (int)primaryPaint.ascent(), primaryPaint);
			else
			{
				canvas.drawText(primaryText, primaryX , textY - (int)primaryPaint.ascent(), primaryPaint);
				// The second line starts one primary line spacing lower.
				canvas.drawText(secondaryText, secondaryX, textY + (int)primaryPaint.getFontSpacing() - secondaryPaint.ascent(), secondaryPaint);
			}
		}

	}

	@Override
	public void onClick(View view)
	{
		if (this.listener != null)
		{
			// Each button carries an Integer tag from onFinishInflate, so the cast holds for
			// clicks from this view's buttons.
			listener.onButtonClick(this, view, (Integer)view.getTag());
		}
	}

	@Override
	protected void onFinishInflate()
	{
		Context context = this.getContext();
		leftButton = new ImageButton(context);
		leftButton.setTag(Integer.valueOf(1));
		leftButton.setOnClickListener(this);
		leftButton.setBackgroundResource(DrawableIds.btn_silver_l_states);
		centerButton = new Button(context);
		centerButton.setTag(Integer.valueOf(2));
		centerButton.setOnClickListener(this);
		centerButton.setBackgroundResource(DrawableIds.btn_silver_middle_states);
		rightButton = new ImageButton(context);
		rightButton.setTag(Integer.valueOf(3));
		rightButton.setOnClickListener(this);
		rightButton.setBackgroundResource(DrawableIds.btn_silver_r_states);
		addView(leftButton);
		addView(centerButton);
		addView(rightButton);
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = this.getPaddingLeft();
		int top = this.getPaddingTop();
		leftButton.layout(left, top, left + leftButton.getMeasuredWidth(), top + height);
		// The right button is pinned to the right padding and the centre button fills the gap.
		int right = width - (this.getPaddingRight());
		this.rightButton.layout(right - this.rightButton.getMeasuredWidth(), top,  right, height);
		this.centerButton.layout(this.leftButton.getRight(), top, this.rightButton.getLeft(), height);
		layoutText();

	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		width = MeasureSpec.getSize(widthSpec);
		height = MeasureSpec.getSize(heightSpec);
		// Sizes are taken from the specs whatever their mode; children get the full height exactly
		// and at most the full width.
		heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		leftButton.measure(widthSpec, heightSpec);
		this.centerButton.measure(widthSpec, heightSpec);
		rightButton.measure(widthSpec, heightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// View.setEnabled does not pass the state to children, so each is set directly.
		leftButton.setEnabled(enabled);
		centerButton.setEnabled(enabled);
		rightButton.setEnabled(enabled);
		super.setEnabled(enabled);
	}

}
