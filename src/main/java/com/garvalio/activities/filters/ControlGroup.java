/*
 * Lays out one filter row made of a title, then either an editor for a literal value or a text
 * label describing the condition, then a button. When the width runs short it switches from one
 * row to two stacked arrangements. onMeasure picks the arrangement and stores it in layoutMode,
 * and onLayout reads it, so layout depends on a prior measure. applyState records the condition
 * kind and value and shows the editor or the label. readValue later returns the editor's current
 * value for literal conditions, or the stored value otherwise. setOtherTitleView must be called
 * before the first measure, because onMeasure measures that view unconditionally.
 */
package com.garvalio.activities.filters;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.IfStatement;
import com.garvalio.entry.format.EntryFormat;

public class ControlGroup extends ViewGroup {

  private TextView titleView;
  /**
   * Title of a sibling row, used only in onMeasure so this title can be widened to match it; it is
   * never laid out here.
   */
  private TextView otherTitleView;
  private TextView filterTextView;
  private String emptyLabel;
  private String notEmptyLabel;

  private View filterObjectView;
  View groupVariableButton;
  private int margin;
  /**
   * Written by onMeasure as 1, 2 or 3 and read by onLayout, which uses it only while the editor is
   * visible.
   */
  private int layoutMode;

  private IfStatement.VariableType mode;
  /**
   * Holds the value from the last applyState; readValue overwrites it with the editor's value when
   * mode is VALUE.
   */
  private Object value;

  public ControlGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * readValue casts the editor view to this type in VALUE mode, so the view under
   * ViewIds.filterObject has to implement it.
   */
  public interface ValueProvider {
    Object getValue2(EntryFormat entryFormat);
  }

  /**
   * Looks up the labels, margin and children once the XML children exist; onMeasure and onLayout
   * call methods on each of these children without null checks.
   */
  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    Resources resources = getResources();
    emptyLabel = resources.getString(ResourceIds.emptyValue);
    notEmptyLabel = resources.getString(ResourceIds.notEmptyValue);
    margin = resources.getDimensionPixelSize(DimenIds.filterMargin);

    titleView = (TextView) findViewById(ViewIds.title);
    filterTextView = (TextView) findViewById(ViewIds.filterTextView);
    groupVariableButton = findViewById(ViewIds.groupVariableBtn);
    filterObjectView = findViewById(ViewIds.filterObject);
  }

  /**
   * Returns the right edge so callers can chain placements with a margin between them. Example:
   * with height 60 and a view 20 high, top is (60 - 20) / 2 = 20.
   */
  private int layoutCentered(View v, int left, int height) {
    int top = (height - v.getMeasuredHeight()) / 2;
    v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    return v.getRight();
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {

    // Children are placed relative to this view, so only the height matters, not t itself.
    int height = b - t;
    if (filterObjectView.getVisibility() == VISIBLE) {
      // 1: all in one row, 2: title above value and button, 3: everything stacked
      switch (layoutMode) {
        case 1:
          int left = layoutCentered(titleView, 0, height);
          left += margin;
          left = layoutCentered(filterObjectView, left, height);
          left += margin;
          layoutCentered(groupVariableButton, left, height);
          break;

        case 2:
          titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
          int top = titleView.getBottom();

          filterObjectView.layout(0, top, filterObjectView.getMeasuredWidth(), top + filterObjectView.getMeasuredHeight());

          left = filterObjectView.getRight();
          left += margin;

          groupVariableButton.layout(left, top, left + groupVariableButton.getMeasuredWidth(), top + groupVariableButton.getMeasuredHeight());
          break;

        case 3:
          titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
          top = titleView.getBottom();

          filterObjectView.layout(0, top, filterObjectView.getMeasuredWidth(), top + filterObjectView.getMeasuredHeight());

          top = filterObjectView.getBottom();

          groupVariableButton.layout(0, top, groupVariableButton.getMeasuredWidth(), top + groupVariableButton.getMeasuredHeight());

          break;
      }
    } else {
      // When the label replaces the editor, the row is always a single line, whatever layoutMode
      // holds.
      int left = layoutCentered(titleView, 0, height);
      left += margin;

      filterTextView.layout(left, 0, left + filterTextView.getMeasuredWidth(), filterTextView.getMeasuredHeight());
      left = layoutCentered(filterTextView, left, height);
      left += margin;
      layoutCentered(groupVariableButton, left, height);
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // The title is sized first, then the button, and the editor and label share the leftover
    // width. Example: width 400, title 120, margin 8, button 80 gives 400 - 128 - 88 = 184 for the
    // editor.
    int availableHeight = 0;
    int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

    int widthLeft = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
    titleView.measure(widthLeft, heightMeasureSpec);
    otherTitleView.measure(widthLeft, heightMeasureSpec);
    int titleWidth = Math.max(titleView.getMeasuredWidth(), otherTitleView.getMeasuredWidth());

    // all controls will be as big as the largest title
    titleView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    widthLeft = availableWidth - (titleView.getMeasuredWidth() + margin);
    availableHeight = Math.max(availableHeight, titleView.getMeasuredHeight());

    // The button may take up to the full width, not just what the title left over.
    groupVariableButton.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
    widthLeft -= groupVariableButton.getMeasuredWidth() + margin;
    availableHeight = Math.max(availableHeight, groupVariableButton.getMeasuredHeight());

    // Clamping at zero keeps the spec non-negative when the title and button already fill the
    // width.
    widthLeft = MeasureSpec.makeMeasureSpec(Math.max(widthLeft, 0), MeasureSpec.AT_MOST);

    filterObjectView.measure(widthLeft, heightMeasureSpec);
    availableHeight = Math.max(availableHeight, filterObjectView.getMeasuredHeight());

    // The editor and label are both measured with the same spec whichever is visible, so the
    // single-row height covers the taller of the two.
    filterTextView.measure(widthLeft, heightMeasureSpec);
    availableHeight = Math.max(availableHeight, filterTextView.getMeasuredHeight());

    // The layout mode is only chosen when the value view is visible; otherwise the single row is
    // always used. Example with a 400 px width: title 120, button 80 and value 220 sum to 420,
    // which is too wide, but value and button side by side fit in the second row, so mode 2 applies.
    layoutMode = 1;
    if (filterObjectView.getVisibility() == VISIBLE) {

      int width = titleView.getMeasuredWidth() + groupVariableButton.getMeasuredWidth() + filterObjectView.getMeasuredWidth();
      if (width > MeasureSpec.getSize(widthMeasureSpec)) {

        width = filterObjectView.getMeasuredWidth() + margin + groupVariableButton.getMeasuredWidth();
        if (width > MeasureSpec.getSize(widthMeasureSpec)) {
          layoutMode = 3;
          // When stacked, the height is the title height plus the editor height plus the button
          // height, with no margins added.
          availableHeight = Math.max(titleView.getMeasuredHeight(), otherTitleView.getMeasuredHeight());
          availableHeight += filterObjectView.getMeasuredHeight() + groupVariableButton.getMeasuredHeight();
        } else {
          layoutMode = 2;
          availableHeight = Math.max(titleView.getMeasuredHeight(), otherTitleView.getMeasuredHeight());
          availableHeight += Math.max(filterObjectView.getMeasuredHeight(), groupVariableButton.getMeasuredHeight());
        }
      }
    }

    // The width always matches the parent's spec size, while the height follows the chosen mode.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), availableHeight);
  }

  void setContainerVisibility(int visibility) {
    setVisibility(visibility);
  }

  void setOtherTitleView(TextView otherTitleView) {
    this.otherTitleView = otherTitleView;
  }

  void setTitle(String title) {
    titleView.setText(title);
  }

  private void setGroupVariableVisibility(int visibility, int invisibility) {
    if(groupVariableButton != null)
    {
      groupVariableButton.setVisibility(visibility);
    }
  }

  private void showValueView() {
    filterObjectView.setVisibility(VISIBLE);
    // This changes which branch onLayout takes, so a new layout pass is requested.
    filterTextView.setVisibility(INVISIBLE);
    requestLayout();
  }

  private void showFilterText(String text, boolean isVariable) {

    filterObjectView.setVisibility(INVISIBLE);
    filterTextView.setVisibility(VISIBLE);
    filterTextView.setText(text);

    if (isVariable) {
      // The icon marks the text as a group variable name instead of a fixed label.
      filterTextView.setCompoundDrawablesWithIntrinsicBounds(DrawableIds.ic_varaiable_sm, 0, 0, 0);
    } else {
      filterTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
  }

  /**
   * In VALUE mode the live editor is read and its result cached, so later calls in other modes
   * return that last value.
   */
  Object readValue(EntryFormat entryFormat) {
    if (mode == IfStatement.VariableType.VALUE) {
      value = ((ValueProvider) filterObjectView).getValue2(entryFormat);
    }
    return value;
  }

  /**
   * The state is stored before the views switch, so getType and readValue reflect it at once. In
   * the null-check modes the text is a fixed label from resources, and in the other non-VALUE
   * modes it is variableName. A mode not listed leaves the views unchanged.
   */
  void applyState(IfStatement.VariableType mode, Object value, String variableName) {
    this.value = value;
    this.mode = mode;
    switch (mode) {
      case VALUE:
        showValueView();
        setGroupVariableVisibility(View.VISIBLE, View.GONE);
        break;
      case IS_NOT_NULL:
        showFilterText(notEmptyLabel, false);
        setGroupVariableVisibility(View.INVISIBLE, View.GONE);
        break;
      case IS_NULL:
        showFilterText(emptyLabel, false);
        setGroupVariableVisibility(View.INVISIBLE, View.GONE);
        break;
      case GROUP_VAR:
        showFilterText(variableName, true);
        setGroupVariableVisibility(View.VISIBLE, View.VISIBLE);
        break;
      case FIXED_VALUE:
      case SUBSTITUTE:
        showFilterText(variableName, false);
        setGroupVariableVisibility(View.INVISIBLE, View.GONE);
        break;
    }
  }

  /**
   * This works because applyState put variableName into the label for GROUP_VAR; in every other
   * mode the label holds something else, so null is returned.
   */
  String getCurrentVarName() {
    if (getType() == IfStatement.VariableType.GROUP_VAR){
      return filterTextView.getText().toString();
    } else {
      return null;
    }
  }

  View getObjectField() {
    return filterObjectView;
  }

  TextView getTitleView() {
    return titleView;
  }

  IfStatement.VariableType getType() {
    return mode;
  }
}
