/*
 * Lays out a row of tab buttons across the top and places tab pages just under them. setup
 * inflates the buttons and routes each click to the given listener, with the TabButton as the
 * view's tag. onMeasure sizes the bar to the tallest button, and onLayout spreads the spare width
 * among the buttons. The width field set in onMeasure is also the width given to pages, so
 * measuring must come before layoutButtons or selectButton.
 */
package com.garvalio.views.tabView;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvalio.ViewIds2;
import com.garvalio.common.SailUtils;
import com.garvalio.views.SFButton;

public class TabButtonBar extends ViewGroup {

  private static final int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
  private TabButton[] buttons;
  private int borderMargin;
  private int topMargin;

  private OnClickListener clickListener;

  /**
   * The listener is checked for null, so setup may be given a null listener.
   */
  private OnClickListener internalClickListener = new OnClickListener() {
    @Override public void onClick(View view) {
      if (clickListener != null) {
        clickListener.onClick(view);
      }
    }
  };

  public TabButtonBar(Context context) {
    super(context);
  }

  private void layoutButtons(int measuredWidth) {
    if (buttons != null) {

      int buttonsSpaceUsed = 0;
      for (int i = 0; i < buttons.length; i++) {
        SFButton button = buttons[i].button;
        buttonsSpaceUsed += button.getMeasuredWidth();
      }
      // Spare width is shared evenly: a 300 px bar with buttons 60, 80 and 70 wide gives (300 -
      // 210) / 3 = 30, so they become 90, 110 and 100. Buttons that are already too wide get no
      // extra space, and a lone button keeps its own width.
      int equalSpace = 0;
      if (buttons.length == 1) {
        // Don't split the one button!
      } else {
        equalSpace = (measuredWidth - buttonsSpaceUsed) / buttons.length;
        if (equalSpace < 0) {
          equalSpace = 0;
        }
      }

      int left = 0;
      for (int i = 0; i < buttons.length; i++) {
        View button = buttons[i].button;
        // Measuring with EXACTLY makes the measured width include the share, and that width then
        // sets the button's right edge.
        button.measure(MeasureSpec.makeMeasureSpec(button.getMeasuredWidth() + equalSpace, MeasureSpec.EXACTLY), unspecifiedSpec);
        button.layout(left, 0, left + button.getMeasuredWidth(), button.getMeasuredHeight());
        left = button.getRight();
      }

      final int bottom = buttons[0].button.getBottom();
      for (int i = 0; i < buttons.length; i++) {
        LinearLayout page = buttons[i].getPage();
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Every page is given the same frame under the buttons, with its height grown by both
        // margins.
        page.layout(0, bottom, width, bottom + page.getMeasuredHeight() + topMargin + borderMargin);
      }
    }
  }

  public void setup(int bm, int tm, int size, OnClickListener clickListener) {

    this.topMargin = tm;
    removeAllViews();

    this.clickListener = clickListener;
    this.borderMargin = bm;

    this.buttons = new TabButton[size];

    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
    for (int i = 0; i < size; i++) {
      this.buttons[i] = new TabButton();
      SFButton button = (SFButton) inflater.inflate(ViewIds2.tab_view_button, null);
      this.buttons[i].button = button;
      button.setTag(this.buttons[i]);
      button.setOnClickListener(internalClickListener);
      addView(button);
    }
  }

  public void refreshLabels() {
    final int aus = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    for (TabButton button : buttons) {
      button.button.setText(button.getTitle());
      // Each button is re-measured at its natural size so the width of the new text counts before
      // the next layout.
      button.button.measure(aus, aus);
    }
  }

  public void selectButton(TabButton newActiveButton) {

    LinearLayout page = newActiveButton.getPage();
    refreshLabels();

    // Only the chosen page is placed, with the first button's measured height as its top.
    final int bottom = buttons[0].button.getMeasuredHeight();
    page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    page.layout(0, bottom, width, bottom + page.getMeasuredHeight() + topMargin + borderMargin);
  }

  public void setButtonsEnabled(boolean enabled, TabButton activeButton) {
    for(TabButton button: buttons){
      // When disabling, the active button is skipped so it keeps its current state.
      if (!enabled) {
        if (button == activeButton) {
          continue;
        }
      }
      button.button.setEnabled(enabled);
    }
  }

  public TabButton[] getValueArray() {
    return buttons;
  }

  int width;
  int maxButtonHeight;

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    layoutButtons(r - l);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    maxButtonHeight = 0;
    width = SailUtils.resolveSize(widthMeasureSpec, Integer.MAX_VALUE);

    if (buttons != null) {
      for (TabButton button : buttons) {
        View tabButton = button.button;
        tabButton.measure(unspecifiedSpec, unspecifiedSpec);
        maxButtonHeight = Math.max(maxButtonHeight, button.button.getMeasuredHeight());
      }
    }

    setMeasuredDimension(width, maxButtonHeight);
  }
}
