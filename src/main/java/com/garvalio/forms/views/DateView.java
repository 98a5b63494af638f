/*
 * A compound date field made of a ScrollingEditText for typed dates and an image button that opens
 * the calendar. bind attaches the edit text to a FormRunControlView and a DateRunControl, which
 * acts as its text watcher, and then calls setupCalendar. setupCalendar installs the
 * CalendarClickListener and a focus listener. On focus gain the hint becomes the format's
 * getLowerDatePattern value and the keyboard shows. On focus loss the text is re-parsed and
 * reformatted, and the trimmed text is applied to the control without a UI update. onMeasure and
 * onLayout place the edit text at the left padding and the button at the right edge, centered
 * vertically on the edit text.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.activities.filters.ControlGroup;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.DateRunControl;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.FormRunControlView;

import java.util.GregorianCalendar;

/**
 * As a ValueProvider, getValue2 returns the date parsed from the current text.
 */
public class DateView extends ViewGroup implements ControlGroup.ValueProvider {
  ScrollingEditText editText;
  private ImageButton calendarButton;
  /**
   * Read from FormRenderer once in init, and used as the exact edit-text height in every measure
   * pass.
   */
  private int contentHeight;
  /**
   * Set to 0 in init, but still included in every width sum.
   */
  private int gap;

  public DateView(Context context) {
    super(context);
    init(context);
  }

  public DateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void refreshText(EntryFormat format) {
    // Round trip: parse with the display pattern, then format with formatCalendarLocal. If parsing
    // yields null, the field is cleared.
    setDisplayedDate(parseDate(format), format);
  }

  private void init(Context context) {
    context.getResources();
    gap = 0;
    contentHeight = FormRenderer.getInstance().getEditHeight();
    addView(editText = new ScrollingEditText(context, null, false));
    SailUtils.applyEntryStyle(context, editText);


    EntryFormat.FORMAT_DATE.applyInputType(editText, true, false);

    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated with no root, so it gets default layout params on addView; onMeasure measures it
    // explicitly with unspecified specs anyway.
    calendarButton = (ImageButton) inflater.inflate(ViewIds2.image_button, null);
    calendarButton.setImageResource(DrawableIds.ic_calendar);
    addView(calendarButton);
  }

  @Override
  public Object getValue2(EntryFormat v1) {
    return parseDate(v1);
  }

  public void bind(Activity receiver,
                   final FormRunControlView controlView,
                   int controlId, String hint,
                   String omniId, String itemName, final DateRunControl control,
                   final OnFocusChangeListener onFocusChangeListener) {
    editText.setControlView(controlView);
    editText.setId(controlId);
    // bind needs a non-null control because getFormat is called on it; setupCalendar itself
    // tolerates a null control.
    editText.addTextChangedListener(control);
    setupCalendar(receiver, control.getFormat(), hint, itemName, control,
        2 /*requestCode for calendar*/, onFocusChangeListener);
  }

  public void setEditEnabled(boolean enabled) {
    if (editText!=null) editText.setEnabled(enabled);
  }

  /**
   * Uses the same display pattern that refreshText formats back with, and passes null as the third
   * argument.
   */
  public GregorianCalendar parseDate(EntryFormat format) {
    Editable text = editText.getText();
    String pattern = format.getDisplayPattern();
    return DbFormat.parseDateWithPattern(text, pattern, null);
  }

  public View getEditText() {
    return editText;
  }

  public void setOnValueChanged(DbFormat dateItem) {
    editText.setValue(dateItem);
  }

  public void setDisplayedDate(GregorianCalendar cal, EntryFormat format) {
    if (cal != null)
      editText.setText(format.formatCalendarLocal(cal));
    else
      editText.setText("");
  }

  public void setupCalendar(final Activity activity,
                            final EntryFormat format,
                            final String hint,
                            final String itemName,
                            final DateRunControl control,
                            final int requestCode,
                            final OnFocusChangeListener onFocusChangeListener) {
    this.editText.setHint(hint);
    // Replaces any listener set through setOnDateButton, and a later setOnDateButton call replaces
    // this one.
    calendarButton.setOnClickListener(
        new CalendarClickListener(this, control, activity, itemName, format, requestCode));

    this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          editText.setHint(format.getLowerDatePattern());
          SailUtils.showKeyboard(editText);
        }
        else {
          // Reformatting happens before the control is updated, so the control receives the
          // normalized text.
          refreshText(format);
          if (control!=null) {
            control.applySelectedValue(editText.getText().toString().trim(), BaseField.UpdateMode.NO_UPDATE_UI);
          }
          // With an empty hint, the pattern hint set on focus gain stays in place.
          if (!TextUtils.isEmpty(hint))
            editText.setHint(hint);
        }
        // The outer listener runs after the internal handling, on both gain and loss.
        if (onFocusChangeListener!=null) {
          onFocusChangeListener.onFocusChange(v, hasFocus);
        }
      }
    });
  }

  public boolean isEditFocused() {
    return editText.hasFocus();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int left = getPaddingLeft();
    int top = getPaddingTop();
    editText.layout(left, top, left + editText.getMeasuredWidth(), top + editText.getMeasuredHeight());

    int w = r-l;

    // Centers the button on the edit text. For example, an edit text 48 tall and a button 40 tall
    // give a top of 4; the max keeps a taller button from starting above 0.
    int calTop = Math.max(0, (editText.getMeasuredHeight() - calendarButton.getMeasuredHeight())/2);
    calendarButton.layout(w - calendarButton.getMeasuredWidth(), calTop,
        w, calTop + calendarButton.getMeasuredHeight());
  }

  @Override
  protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
    int w = MeasureSpec.getSize(wMeasureSpec);
    // An unspecified spec lets the button take its natural size.
    int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    calendarButton.measure(spec, spec);

    if (MeasureSpec.getMode(wMeasureSpec)!=MeasureSpec.EXACTLY) {
      // Without an exact width, the edit text is sized to the rendered width of a fixed sample
      // string in its own paint, and the total content width adds the gap and the button.
      float dw = editText.getPaint().measureText("88-88-88888");
      int textWidth = (int)dw;
      editText.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
      w = textWidth + gap + calendarButton.getMeasuredWidth();
    }
    else {
      // With an exact width, the edit text gets what is left inside the padding after the button.
      // For example, 300 minus a 60-wide button with gap 0 and no padding gives 240.
      w -= getPaddingLeft() + getPaddingRight();
      editText.measure(MeasureSpec.makeMeasureSpec(w - (gap + calendarButton.getMeasuredWidth()), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }
    // The height is the taller of the button and the edit text plus vertical padding, resolved
    // against the spec. For example, a button of 40, an edit text of 48 and padding of 4 and 4
    // request 56.
    int h = SailUtils.resolveSize(hMeasureSpec,
      Math.max(calendarButton.getMeasuredHeight(), editText.getMeasuredHeight()) + getPaddingTop() + getPaddingBottom());
    // In the exact branch padding was subtracted from w, so adding it back restores the spec size;
    // in the other branch padding is added to the content width.
    setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h);
  }

  public void setHint(CharSequence hint) {
    editText.setHint(hint);
  }

  public void setOnDateButton(OnClickListener onClickListener) {
    calendarButton.setOnClickListener(onClickListener);
  }

  public void setText(String text) {
    // Null or empty text clears the field.
    if (!TextUtils.isEmpty(text))
      editText.setText(text);
    else
      editText.setText("");
  }
}
