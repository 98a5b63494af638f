/*
 * Abstract base for form elements that show fixed content rather than editable fields. The static
 * create factory hands construction to the item's ElementType. The class turns off data, help
 * listeners, editing and active-view handling. Sizing depends on each subclass's minimum and
 * maximum height and minimum width: onMeasure combines measureHeight and measureWidth,
 * layoutBounds grows a rect to the minimum height, and performAction sizes a new item's screen
 * rect to one label height by the minimum width.
 */
package com.garvalio.form.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.pdf.PdfWriter;

import org.json.JSONObject;

public abstract class FormItemView extends FormItem {

	/**
	 * Returns null when the item has no label type, so callers must handle a null element.
	 */
	public static FormItem create(GroupContext groupContext, FormController controller, FormDbItem item, FormDataSet order, FormRenderer drawer)
	{
		ElementType type = item.getLabelType();
		if (type != null)
			return type.create(groupContext, controller, item, order, drawer);
		return null;
	}
	
	public FormItemView(GroupContext groupContext, FormController controller, FormDbItem item, FormDataSet order) {
		super(groupContext, controller, item, order);
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public DbFormat getData() {
		// These elements carry no data object.
		return null;
	}	
	
	@Override
    protected View.OnClickListener createHelpListener(final String display, final View view) {
	    // No help click listener is offered for these elements.
	    return null;
    }
	
	@Override
	protected Rect computeViewRect(LayoutItem root) {
		// The view rect keeps the layout bounds' size but moves it to a local origin; bounds
		// (50,80,250,130) become (0,0,200,50).
		Rect r = root.getBounds();
		return new Rect(0, 0, r.width(), r.height());
	}
	@Override
	public void performAction(Context context, int userScreenWidth, Rect userScreenRect, FormRenderer drawer, String prompt, Intent result) {
		// The passed rect is changed in place: with top 10, label height 40 and a minimum width of
		// 100, bottom becomes 50 and right becomes left+100.
		userScreenRect.bottom = userScreenRect.top + drawer.getLabelHeight();
		userScreenRect.right = userScreenRect.left + getItemMinWidth();	
	}

	@Override
	public void refreshView() {
		
	}

	@Override
    public boolean getItemCount() {
	    return false;
    }

	@Override
    public boolean getRowCount() {
	    return false;
    }

	@Override
    public boolean findActiveField() {
	    return false;
    }

	@Override
    public void getFieldNames() {
	    
	}
	
	@Override
    public void loadFromJson(PdfWriter pdfWriter, JSONObject item) {
	    
	}

	@Override
    protected void setActiveView(boolean active) {
	    
	}

	@Override
    protected boolean supportsEditing() {
	    return false;
    }

	@Override
	public void applyDataState(BaseField field) {
		super.applyDataState(field);
	}

	@Override
	public void attachLayout(FormRenderer renderer) {
		super.attachLayout(renderer);
	}

	@Override
	public abstract int getItemMaxHeight();

	@Override
	public abstract int getItemMinHeight();

	@Override
	public int measureHeight(int width, int height) {
		// The subclass minimum height is the desired size handed to resolveSize along with the
		// height spec.
		return SailUtils.resolveSize(height, getItemMinHeight());
	}

	@Override
	public void layoutFor(Context context, Rect rowRect, int x, int width) {
	    
    }

	@Override
	public void layoutBounds(Rect rect, boolean finalSize) {
		// Only grows the rect and never shrinks it; finalSize is not used. A rect 20 high with a
		// minimum of 48 gets bottom set to top+48.
		if (rect.height() < getItemMinHeight())
			rect.set(rect.left, rect.top, rect.right, rect.top + getItemMinHeight());
	}

	/**
	 * @Return the minimum number of pixels to display to the user
	 */
	@Override
	public abstract int getItemMinWidth();
	
	@Override
	public int measureWidth(int width) {
		return SailUtils.resolveSize(width, getItemMinWidth());
	}

	@Override
	protected void onMeasure(int width, int height) {
		// Height is measured with the original width spec, before width is replaced by its
		// resolved value.
		int h = measureHeight(width, height);
		width = measureWidth(width);
		setMeasuredDimension(width, h);
	}
}
