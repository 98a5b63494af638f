/*
 * A view group holding a text box for a time of day and a clock button that opens a picker. For
 * 12-hour formats it also shows an am/pm toggle drawn inside the right end of the text box. The
 * text holds only hours and minutes, and applyAmPm appends the button's suffix whenever the text
 * is read or saved. is24Hour, set by setFormat, drives measuring, layout and formatting. Edits
 * reach the bound field after each text change, on focus loss and on am/pm taps.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.activities.filters.ControlGroup;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.TimeField;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.views.FormRunControlView;

public class TimeView extends ViewGroup implements ControlGroup.ValueProvider {
  ScrollingEditText editText;
  private ImageButton clockButton;
  private Button amPmButton;
  /**
   * Fixed text box height from the renderer, used as an exact spec in onMeasure.
   */
  private int height;
  private int padding;
  /**
   * Inset of the am/pm button from the text box's top, bottom and right edges.
   */
  private int ampmMargin;
  private boolean is24Hour;
  /**
   * Kept so refresh() can redraw in the last format set.
   */
  private EntryFormat format;

  public TimeView(Context context, AttributeSet attr) {
    super(context, attr);
    init(context);
  }

  public TimeView(Context context) {
    super(context);
    init(context);
  }

  private void updateTimeText(EntryFormat format) {
    final Time time = getTime();
    formatTime(time, format);
  }

  /**
   * Shows the current text again in the format set by setFormat.
   */
  public void refresh() {
    updateTimeText(format);
  }

  private void init(Context context) {
    final Resources resources = context.getResources();
    ampmMargin=  resources.getDimensionPixelSize(DimenIds.ampm_margin);
    height = FormRenderer.getInstance().getEditHeight();
    editText = new ScrollingEditText(context, null, false);
    this.addView(editText);
    SailUtils.applyEntryStyle(context, editText);
    // This local shadows the field, so the format field stays unset until setFormat runs. The
    // input type set here is not changed by setFormat.
    final EntryFormat format = EntryFormat.FORMAT_TIME;
    format.applyInputType(editText, true, false);
    clockButton = (ImageButton) LayoutInflater.from(context).inflate(ViewIds2.image_button, null);
    clockButton.setImageResource(DrawableIds.ic_clock);
    this.addView(clockButton);
    amPmButton = (Button) LayoutInflater.from(context).inflate(ViewIds2.am_pm_button, this, false);
    this.addView(amPmButton);
  }

  /**
   * The button label is the only record of am/pm; any label other than "pm" counts as am.
   */
  final boolean isPm() {
    if(amPmButton.getText().equals("pm")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The button is as tall as the text box minus a margin above and below, keeps its own width, and
   * is right-aligned inside the box. Example: a 48 px box with a 6 px margin gives a 36 px button
   * starting 6 px below the box top.
   */
  private void layoutAmPmButton() {
    final int availableHeight = editText.getMeasuredHeight() - ampmMargin*2;
    amPmButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
    final int right = editText.getRight() - ampmMargin;
    final int top = editText.getTop() + ampmMargin;
    amPmButton.layout(right - amPmButton.getMeasuredWidth(), top, right, top + amPmButton.getMeasuredHeight());
  }

  /**
   * The tap listener is added only in 12-hour mode, where the button is visible.
   */
  private void bindFormat(EntryFormat format, TimeField timeField) {
    setFormat(format);
    if (!is24Hour) {
      amPmButton.setOnClickListener(new AmPmClickListener(this, timeField));
    }
  }

  /**
   * Nothing happens without a field. The trimmed text gets its suffix first, so "07:30" with the
   * pm label is stored as "07:30pm".
   */
  final void saveTime(TimeField timeField) {
    if(timeField != null)
    {
      final String amPm = applyAmPm(editText.getText().toString().trim());
      timeField.applySelectedValue(amPm, BaseField.UpdateMode.NO_UPDATE_UI);
    }
  }

  /**
   * true shows "am" in dark blue on light grey, and false shows "pm" in very light grey on dark
   * blue. The button is measured and laid out again after either change.
   */
  final void setAmPm(boolean isAm) {
    final Resources resources = getResources();
    if(isAm) {
      amPmButton.setText("am");
      amPmButton.setTextColor(resources.getColor(ColorIds.darkblue));
      amPmButton.setBackgroundColor(resources.getColor(ColorIds.lightgrey));
      layoutAmPmButton();
     }
    else {
      amPmButton.setText("pm");
      amPmButton.setTextColor(resources.getColor(ColorIds.verylightgrey));
      amPmButton.setBackgroundColor(resources.getColor(ColorIds.darkblue));
      layoutAmPmButton();
    }
  }

  @Override
  public Object getValue2(EntryFormat format) {
    return getTime();
  }

  /**
   * Every text change saves to the field, so each keystroke updates it. The picker is launched
   * under request code 3.
   */
  public void bindField(final Activity activity, FormRunControlView view, int id, final String hint, String value, final String entryName, final TimeField timeField, final View.OnFocusChangeListener focusListener) {
    editText.setControlView(view);
    editText.setId(id);
    editText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        saveTime(timeField);
      }
    });
    this.setupListeners(activity, timeField.getFormat(), hint, entryName, timeField, 3, focusListener);
  }

  public View getEditText() {
    return editText;
  }

  /**
   * Returns the trimmed text with the suffix appended in 12-hour mode, so "9:15" with the am label
   * gives "9:15am". An empty box still yields "am" or "pm".
   */
  public String getText() {
    return applyAmPm(editText.getText().toString().trim());
  }

  /**
   * Parses getText(), so in 12-hour mode the am/pm suffix is part of what DbFormat reads.
   */
  public Time getTime() {
    return DbFormat.parseTimeOfDay(getText(), null);
  }

  public void clearText() {
    editText.setText("");
  }

  public String applyAmPm(final String unsavedTime) {
    String applied;
    if(!is24Hour){
      boolean timeIsPm = isPm();
      if(timeIsPm) applied = unsavedTime + "pm";
      else applied = unsavedTime + "am";
    } else {
      applied = unsavedTime;
    }
    return applied;
  }

  @Override
  public boolean isEnabled() {
    // Reflects the text box, not this group, and is false before the text box exists.
    return editText != null && editText.isEnabled();
  }

  /**
   * Only the text box and the clock button change; the am/pm button keeps its state.
   */
  public void setEnabledState(boolean enabled) {
    if (editText != null) {
      editText.setEnabled(enabled);
      clockButton.setEnabled(enabled);
    }
  }

  /**
   * In 12-hour mode the button is set from the stored hour, with hours before 12 as am. The
   * display is cut to its first five characters, so "07:30 PM" shows as "07:30". A null parsed
   * time clears the box.
   */
  public void bindTime(DbFormat item) {
    if (item.isNull()){
      editText.setText("");
    } else if (!is24Hour) {
      final Time time = item.toTime();
      if(time != null){
        setAmPm(time.hour < 12);
        String renderedText = item.getFormattedValue();
        if (renderedText!=null && renderedText.length()>5) {
          renderedText= renderedText.substring(0, 5);
        }
        editText.setText(renderedText);
      } else {
        editText.setText("");
      }
    } else {
      editText.setText(item.getFormattedValue());
    }
  }

  /**
   * Places the text box at the top-left padding corner. In 12-hour mode its right padding is
   * widened by the button width plus margin, so text does not run under the button. The clock
   * button is right-aligned and centred on the text box's height, with a top of at least 0.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int left = getPaddingLeft();
    final int top= getPaddingTop();
    editText.layout(left, top, left + editText.getMeasuredWidth(), top + editText.getMeasuredHeight());
    if (!is24Hour) editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), amPmButton.getMeasuredWidth() + ampmMargin, editText.getPaddingBottom());

    final int right = r - l;
    final int viewTop = Math.max(0, (editText.getMeasuredHeight() - clockButton.getMeasuredHeight()) / 2);
    clockButton.layout(right - clockButton.getMeasuredWidth(), viewTop, right, viewTop + clockButton.getMeasuredHeight());
    layoutAmPmButton();
  }

  /**
   * Without an exact width, the view sizes itself to fit "HH:MM", or "HH:MMPM" in 12-hour mode,
   * plus twice the left padding plus the clock button. Example: 60 px of text, 8 px padding and a
   * 40 px button give 116, which leaves 76 for the text box. The text box gets the fixed height.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    final int clockSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    clockButton.measure(clockSpec, clockSpec);
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    if (widthMode != MeasureSpec.EXACTLY) {
      if (is24Hour) width = (int) (editText.getPaint().measureText("HH:MM") + editText.getPaddingLeft() * 2 + (clockButton.getMeasuredWidth() + padding));
      else width = (int) (editText.getPaint().measureText("HH:MMPM") + editText.getPaddingLeft() * 2 +(clockButton.getMeasuredWidth() + padding));
    }
    final int subWidth = width - (clockButton.getMeasuredWidth() + padding);
    final int editTextWidthSpec = MeasureSpec.makeMeasureSpec(subWidth, MeasureSpec.EXACTLY);
    final int editTextHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    editText.measure(editTextWidthSpec, editTextHeightSpec);
    final int otherHeight = Math.max(clockButton.getMeasuredHeight(), editText.getMeasuredHeight());
    // This local shadows the height field and holds the resolved height of the whole view.
    final int height = SailUtils.resolveSize(heightMeasureSpec, otherHeight);
    setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
  }

  /**
   * A null time clears the box. In 12-hour mode the button stays visible and on top, and for a
   * non-null time it is set from the hour with the display cut to five characters, so a 14:05 time
   * shows the pm label.
   */
  public void formatTime(Time time, EntryFormat format) {
    if (editText != null) {
      if (time == null) {
        editText.setText("");
        if (!is24Hour) {
          amPmButton.setVisibility(View.VISIBLE);
          amPmButton.bringToFront();
        }
      } else {
        String renderedText = format.formatTimeDisplay(time);
        if (!is24Hour) {
          amPmButton.setVisibility(View.VISIBLE);
          amPmButton.bringToFront();
          setAmPm((time.hour < 12));
          if (renderedText!=null && renderedText.length()>5) {
            renderedText= renderedText.substring(0, 5);
          }
          editText.setText(renderedText);
        } else {
          editText.setText(renderedText);
        }
      }
    }
  }

  /**
   * Gaining focus swaps the hint to the format's pattern and shows the keyboard. Losing focus
   * reformats the typed text before saving it, so the field receives the reformatted value, and
   * restores a non-empty hint. The caller's focus listener runs after either case.
   */
  public void setupListeners(final Activity activity, final EntryFormat format, final String hint, final String entryName,
                             final TimeField timeField, final int requestCode, final View.OnFocusChangeListener focusListener) {
    bindFormat(format, timeField);
    editText.setHint(hint);
    clockButton.setOnClickListener(new TimeClickListener(this, timeField, activity, entryName, format, requestCode));
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          editText.setHint(format.getLowerDatePattern());
          SailUtils.showKeyboard(editText);
        } else {
          updateTimeText(format);
          saveTime(timeField);
          if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
          }
        }
        if (focusListener != null) {
          focusListener.onFocusChange(view, hasFocus);
        }
      }
    });
  }

  /**
   * Stores the format for refresh and picks the mode: 24-hour hides the am/pm button, and any
   * other format shows it on top.
   */
  public void setFormat(EntryFormat format) {
    this.format = format;
    is24Hour = format == EntryFormat.FORMAT_TIME24;
    if (is24Hour) {
      amPmButton.setVisibility(View.GONE);
      editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingLeft(), editText.getPaddingBottom());
    } else {
      amPmButton.setVisibility(View.VISIBLE);
      amPmButton.bringToFront();
    }
    editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), amPmButton.getMeasuredWidth() + ampmMargin, editText.getPaddingBottom());
  }

  public void setHint(String hint) {
    editText.setHint(hint);
  }

  public boolean isEditFocused() {
    return editText.hasFocus();
  }
}
