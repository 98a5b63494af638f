/*
 * Draws and edits a boolean form field as a checkbox, both on screen and in PDF reports. On
 * screen, drawContent paints a static checkbox image with the prompt beside it, while drawControl
 * creates or reuses one Android CheckBox whose check changes are written back through
 * setBooleanValue and saveToDatabase. applyDataState and refreshField push the stored or default
 * state into that CheckBox, and both fall back to the state implied by FORMAT_CHECKBOX_ON. For PDF
 * output, renderItem sizes the field rect and calls the static writeToPdf, then draws the prompt
 * to the right of the image.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.StyleIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.DialogActions;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.BitmapElement;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;

/**
 * The CheckBox widget stays null until drawControl first runs, so every method that touches it
 * checks for null first.
 */
public class CheckBoxControl extends TextFieldControl {
    public enum  Alignment {
        ALIGN_LEFT,
        ALIGN_HORZ_CENTER;

        /**
         * Returns a square whose side is the given height, placed inside field_rect. For
         * ALIGN_LEFT it sits at the rect's top-left corner. For ALIGN_HORZ_CENTER the side shrinks
         * by 4, the square moves down 2 and is centred horizontally. For example, a rect 100 wide
         * with height 20 gives side 16 at left+42, top+2.
         */
        public Rect alignRect(Rect field_rect, int height) {
            int width = field_rect.width();
            int left = field_rect.left;
            int top = field_rect.top;
            
            switch (this) {
	            case ALIGN_HORZ_CENTER:
	            	height -= 4;
	                // Math.max keeps the square from shifting left of the field when the field is
	                // narrower than the square.
	                left += Math.max(0, (width - height)/2);
	                top += 2;
	                break;
	            default:
	                break;
            }
            
            return new Rect(left, top, left+height, top+height);
        }
    }

    private CheckBox checkBox;

    public CheckBoxControl(GroupContext parent, FormController root, FormDbItem item, FormDataSet row) {
        super(parent, root, item, row);
    }
    
    @Override
    protected Rect computeViewRect(LayoutItem item) {
    	// The prompt is suppressed before the base rect is computed because this control paints
    	// its own label beside the checkbox image.
    	item.suppressPrompt();
    	return super.computeViewRect(item);
    }
    
    public static void writeToPdf(PdfWriter pdfWriter, FontScale fontScale, Rect field_rect, Alignment align,
    		boolean checked, int width, int height) {
        // Clips to the field rect, so anything outside it is not drawn. renderItem grows the
        // rect first to fit the image.
        pdfWriter.clipRect(field_rect);

        // The image side comes from the writer's line height at this font scale, not from the
        // bitmap's own size.
        Rect image_rect = align.alignRect(field_rect, pdfWriter.lineHeight(fontScale));
        pdfWriter.drawImage(image_rect, null, checked, width, height, new BitmapElement.BitmapRenderer() {
			@Override
			public Bitmap render(BitmapElement element, DbFormat field, boolean inv) {
		        try {
		        	// The checked or unchecked bitmap is chosen by the inv flag that drawImage
		        	// passes back.
		        	BitmapDrawable drawable = (BitmapDrawable) FormRenderer.getInstance().getCheckbox(inv);
		        	return drawable.getBitmap();
		        } catch (OutOfMemoryError oome) {
		            Log.d("SF", "writeToPDF Picture " + oome.getMessage());
		            // Returning null after running out of memory lets the PDF continue without
		            // this image instead of failing the whole report.
		            return null;
		        }
			}
		});
        pdfWriter.finishElement();
    }

    @Override
    public void drawContent(Canvas canvas) {
        // The screen image reflects only whether the format is FORMAT_CHECKBOX_ON, not the stored
        // value.
        Drawable drawable = FormRenderer.getInstance().getCheckbox(getFormat() == EntryFormat.FORMAT_CHECKBOX_ON);
        
        Rect rect = getScreenRect();
        // Centres the image vertically in the screen rect: a rect 40 high with an image 24 high
        // gives top 8.
        int top = (rect.height() - drawable.getIntrinsicHeight()) / 2;
        drawable.setBounds(0, top, drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        
        if (!TextUtils.isEmpty(getPrompt())) {
        	Paint paint = FormRenderer.getInstance().getEntryLabelPaint(getColor());
        	int fontHeight = FormRenderer.getFontHeight(paint);
        	int baseline = FormRenderer.getBaseline(paint, 0);
        	// The text is centred on its own font height, so the label and the image line up even
        	// when their heights differ.
        	top = (rect.height() - fontHeight)/2;
        	canvas.drawText(getPrompt(), drawable.getIntrinsicWidth()+FormRenderer.getInstance().getIconMargin(), 
        					top+baseline, paint);
        }
        
    }

    @Override
    protected void setActiveView(boolean investigate) {
        if (checkBox != null)
            checkBox.setEnabled(investigate);
    }

    @Override
    public void setItemVisible(boolean visible) {
        super.setItemVisible(visible);
        if (checkBox != null)
            checkBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void applyDataState(BaseField field) {
    	if (checkBox != null) {
    		// The format's default is used only when the stored field is null; otherwise the
    		// stored value wins.
    		boolean def = getFormat() == EntryFormat.FORMAT_CHECKBOX_ON;
           	DbFormat val = field.getField();
           	if (!val.isNull())
           		def = val.toBoolean();

            // On a CompoundButton, setChecked with a changed state also fires the listener set in
            // drawControl, which calls setBooleanValue.
            checkBox.setChecked(def);
    	}
    	
    	super.applyDataState(field);
    }
    
    @Override
    public void renderItem(PdfWriter pdfWriter, DialogActions actions, PdfStyle style) {
    	Rect field_rect = PdfReportBuilder.toRect(style);
    	String title = style.getString("prompt");
    	DbFormat field = getDataValue();

        // The drawable here only supplies the image's intrinsic width and height; the bitmap
        // actually drawn is fetched again inside writeToPdf.
        Drawable drawable = FormRenderer.getInstance().getCheckbox(field.toBoolean());
        int width = drawable.getIntrinsicWidth(); 
        int height = drawable.getIntrinsicHeight();
        // The rect grows downward only when it is too short for the image, so the clip in
        // writeToPdf does not cut the image off.
        if (field_rect.height() < height) {
            field_rect.set(field_rect.left, field_rect.top, field_rect.right, field_rect.top+height);
        }
        
    	writeToPdf(pdfWriter, style.getFontScale(), field_rect, Alignment.ALIGN_LEFT, 
    				field.toBoolean(), width, height);

        if (!TextUtils.isEmpty(title)) {
        	int color = style.getInt("promptColor", pdfWriter.getContext().getResources().getColor(ColorIds.darkblue));
	    	// place the title to the right of the checkbox image
	        field_rect.set(field_rect.left + pdfWriter.toPixels((int)(width*1.5f)
	        				+ FormRenderer.getInstance().getIconMargin()),
	        		field_rect.top, field_rect.right, field_rect.bottom);
	    	pdfWriter.drawSingleLine(field_rect, color, title);
        }
    }

    @Override
    public void attachLayout(FormRenderer formRenderer) {
        super.attachLayout(formRenderer);
    }

    @Override
    void drawControl(Activity context, ViewGroup layout, FormRunControlView formView, int controlId,
                     int height, int top) {
        // Reusing an existing CheckBox keeps its listeners and state across repeated layout
        // passes.
        if (checkBox == null)
            checkBox = new CheckBox(context);

        checkBox.setText(getPrompt());
        checkBox.setButtonDrawable(DrawableIds.checkbox_states);
        checkBox.setTextAppearance(context, StyleIds.TextAppearance_EntryLabel);
        checkBox.setTextColor(getColor());
        // The height parameter is replaced by the checked image's height, so the widget is exactly
        // as tall as its button drawable.
        height = FormRenderer.getInstance().getCheckbox(true).getIntrinsicHeight();
        Rect rect = getScreenRect();
        // The width is left UNSPECIFIED, so the widget takes its natural width for the button plus
        // the prompt text.
        checkBox.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY));
        checkBox.layout(rect.left, rect.top + top, rect.left + checkBox.getMeasuredWidth(), rect.top
                + top + checkBox.getMeasuredHeight());

        checkBox.setId(controlId);
        layout.addView(checkBox);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap first commits whatever field currently has focus, before the check change
                // is handled.
                formView.commitFocusedField(null);
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change is saved only when setBooleanValue reports that it accepted the
                // value.
                if (setBooleanValue(isChecked))
                    saveToDatabase();
			}
		});
    }

    @Override
    public void refreshField() {
        if (checkBox != null) {
            // Resets the widget to the format's default, ignoring the stored value.
            checkBox.setChecked(getFormat() == EntryFormat.FORMAT_CHECKBOX_ON);
        }
    }

    @Override
    public int measureWidth(int maxWidth) {
        // The width depends only on the prompt; maxWidth is not used.
        return FormRenderer.getInstance().getCheckboxLabelWidth(getPrompt());
    }

	@Override
	public void refreshView() {
	}

	@Override
	public View getOverlayView() {
        // Focus is requested before the widget is returned; null means drawControl has not created
        // it yet.
        if (checkBox != null) {
        	checkBox.requestFocus();
            return checkBox;
        }
        return null;
	}
}
