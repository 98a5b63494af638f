/*
 * Sizes, draws and builds a push button for a form: the prompt is its label, and "OK" is measured
 * in place of an empty prompt. Sizing comes from the renderer's label paint and margins,
 * drawContent paints a shadowed, centred label on the canvas, and createLayout inflates a real
 * SFButton placed at the control's screen rect. Clicking that button runs the item's link commands
 * through the running form activity. The button field is set only by createLayout, so the
 * active-state and visibility hooks do nothing before it runs.
 */
package com.garvalio.tablecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.ViewIds2;
import com.garvalio.activities.FormRunAct;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.DialogActions;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.SFButton;

import java.util.ArrayList;
import java.util.List;

public class ButtonControl extends BaseControl
{
	//--------------------------------------------------------------------------------
	private SFButton button;

	//==============================================================================================
	public ButtonControl(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet)
	{
		super(formContext, formController, dbItem, formDataSet);
	}

	//--------------------------------------------------------------------------------	
	@Override
	protected Rect computeViewRect(LayoutItem layoutItem)
	{
		Rect result;
		Rect layoutRect = layoutItem.getBounds();
		// Unlike the base control, no prompt strip is kept at the top: the prompt is drawn as the
		// button's own label, so the view fills the whole layout rect.
		result = new Rect(0, 0, layoutRect.width(), layoutRect.height());

		return result;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void performAction(Context context, int leftMargin, Rect bounds, FormRenderer drawer, String title, Intent intent)
	{
		// The height becomes 1.5 times the edit height, so an edit height of 40 gives a 60-pixel
		// button; the cast drops any fraction.
		bounds.bottom = bounds.top + (int) (drawer.getEditHeight()*1.5f);
		// Width comes from calculateButtonWidth, which measures the given title rather than the
		// prompt when a prompt exists.
		bounds.right = bounds.left + calculateButtonWidth(leftMargin, title);
	}
	
	//--------------------------------------------------------------------------------	
	@Override
	public void drawContent(Canvas canvas)
	{
		Rect fullBounds = getViewRect();

		if (fullBounds != null)
		{
			Rect bounds = fullBounds;
			// The shadow is painted first so the label text lands on top of it.
			SFButton.drawShadow(getContext(), canvas, bounds, getBackgroundColor());

			// An empty prompt leaves the shadowed box without any text.
			if (!TextUtils.isEmpty(getPrompt()))
			{
				drawer.drawTextCenteredInRect(canvas, drawer.getItemLabelPaint(getColor()), getPrompt(), bounds);
			}
		}
	}

	@Override
	protected void setActiveView(boolean isActive)
	{
		if (this.button != null)
		{
			// Enabling follows the active state, so an inactive control leaves the button shown
			// but disabled.
			this.button.setEnabled(isActive);
		}
	}

	@Override
	public void setItemVisible(boolean isVisible)
	{
		super.setItemVisible(isVisible);

		if (this.button != null)
		{
			// Hiding uses INVISIBLE rather than GONE, so the button keeps its space in the layout.
			this.button.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void applyDataState(BaseField baseField)
	{
		super.applyDataState(baseField);
	}

	@Override
	public void renderItem(PdfWriter pdf, DialogActions dialogActions, PdfStyle pdfStyle)
	{
		PdfReportBuilder.toRect(pdfStyle);
	}

	@Override
	public void attachLayout(FormRenderer drawer)
	{
		super.attachLayout(drawer);
	}

	public int calculateButtonWidth(int leftMargin, String title)
	{
		int result;

		// The empty-prompt check picks the text to measure, and the margin is added on both sides:
		// a margin of 8 and a 30-pixel label give 8 * 2 + 30 = 46.
		if (TextUtils.isEmpty(getPrompt()))
		{
			result = drawer.getPdfLayoutMargin() * 2 + (int)drawer.getItemLabelPaint(getColor()).measureText("OK");
		}
		else
		{
			result = drawer.getPdfLayoutMargin() * 2 + (int)drawer.getItemLabelPaint(getColor()).measureText(title);
		}

		return result;
	}

	//--------------------------------------------------------------------------------
	@Override
	public int getItemMinHeight()
	{
		// The minimum height is one text field tall; layoutBounds uses it to grow rects that are
		// too short.
		return drawer.getTextFieldHeight();
	}

	@Override
	public int getItemMaxHeight()
	{
		return 0;
	}

	@Override
	public int getItemMinWidth()
	{
		// Same text choice as calculateButtonWidth but with no margins, so this is the bare label
		// width.
		int result = 0;

		if (TextUtils.isEmpty(getPrompt()))
		{
			result = (int) (drawer.getItemLabelPaint(getColor()).measureText("OK"));
		}
		else
		{
			result = (int) (drawer.getItemLabelPaint(getColor()).measureText(getPrompt()));
		}
		return result;
	}

	//--------------------------------------------------------------------------------
	@Override
	public boolean getRowCount()
	{
		return true;
	}

	@Override
	public boolean findActiveField()
	{
		return true;
	}

	/**
	 * Keeps the bounds passed in unchanged, unlike the base version that fits them to text height;
	 * performAction is where this control sets its size.
	 */
	@Override
	public void layoutFor(Context context, Rect bounds, int minHeight, int maxHeight)
	{
		// does not need to do anything
	}

	//--------------------------------------------------------------------------------
	@Override
	public void createLayout(GroupContext formContext, ViewGroup formLayout, FormRunControlView controlView, int currentId, ArrayList<String> linkIds)
	{
	    LayoutInflater inflater = LayoutInflater.from(formContext.context);
        // Inflated with no parent, so it is measured and laid out by hand below before being added
        // to formLayout.
        this.button = (SFButton) inflater.inflate(ViewIds2.control_button, null);
		
		this.button.setColor(this.getBackgroundColor());
		this.button.setTextColor(this.getColor());
		// Padding is cleared so the label gets the full exact size given to measure.
		this.button.setPadding(0, 0, 0, 0);
		
		if (!TextUtils.isEmpty(this.getPrompt()))
		{
			this.button.setText(this.getPrompt());
		}

		Rect screenBounds = getScreenRect();
		// Size comes from the view rect, while the position below comes from the screen rect.
		this.button.measure(View.MeasureSpec.makeMeasureSpec(this.getViewRect().width(), View.MeasureSpec.EXACTLY),
						    View.MeasureSpec.makeMeasureSpec(this.getViewRect().height(), View.MeasureSpec.EXACTLY));
		this.button.layout(screenBounds.left, 
						   screenBounds.top, 
						   screenBounds.left + this.button.getMeasuredWidth(), 
						   screenBounds.top + this.button.getMeasuredHeight());
		
		
		// The id is the caller's currentId.
		this.button.setId(currentId);
		formLayout.addView(this.button);

		final List commands = getFormDbItem().getLinkCommands();
    	// With no link commands no listener is set, so a click does nothing.
    	if (commands != null && commands.size() > 0)
    	{
    		this.button.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    			    // Clicks that arrive while the form is busy are dropped, not queued.
    			    if (!isBusy())
    			    {
      				    // The form's activity is cast to FormRunAct, which throws
      				    // ClassCastException if the form runs in any other activity.
      				    final FormRunAct act = (FormRunAct) ButtonControl.this.formContext.getActivity();
      				    // The commands are posted rather than run inside onClick, and they use the
      				    // activity's current data set as it is when the runnable runs.
      				    act.postOnView(null, new Runnable()
      				    {
      				    	@Override
      				    	public void run()
    				    	{
      				    		act.runCommands(act.currentDataSet(), commands, CommandExecuter.NO_OP_RESULT, -1, false, false, null);
      				    	}
      				    });
    				}
    			}
    		});
    	}
	}

	@Override
	public void layoutBounds(Rect rect, boolean defaultHeight)
	{
		// Only grows the rect: one 20 tall with a minimum of 36 gets its bottom set to top + 36,
		// while taller rects are left as they are.
		if (rect.height() < getItemMinHeight())
		{
 	    	rect.set(rect.left, rect.top, rect.right, rect.top + getItemMinHeight());
 	    }
	}

}
