/*
 * Shows a set of TabViewPage children declared inside it, one at a time, under a bar of tab
 * buttons. populate must run before the view is measured and laid out: it builds the TabButtonBar
 * with a button for each page visible at that moment, picks the starting tab and adds the bar as a
 * child. onLayout then uses the bar and the selected tab without null checks. selectTab hides
 * every page, shows the chosen one, updates the buttons' selected state and tells the listener.
 * The first layout runs it once so that the starting page is the only one shown.
 */
package com.garvalio.views.tabView;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvalio.DimenIds;

public class TabView extends ViewGroup {

  private boolean initialLayoutPending = true;

  private TabButton selectedTab;
  private TabButtonBar buttonBar;
  private int borderMargin;
  private int topMargin;
  private OnTabChangedListener tabListener;

  public TabView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TabView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Resources res = context.getResources();
    borderMargin = res.getDimensionPixelSize(DimenIds.tab_border_margin);
    topMargin = res.getDimensionPixelSize(DimenIds.tab_top_margin);
  }

  /**
   * A new tab page has been selected, save that setting and set tab contents visibility.
   */
  private void selectTab(TabButton tabButton, OnTabChangedListener tabListener) {

    if (tabButton != null) {

      TabViewPage newTab = tabButton.getPage();
      // oldTab ends as the last page found visible, and stays null when none was shown.
      TabViewPage oldTab = null;

      selectedTab = tabButton;

      TabButton[] buttonValueArray = buttonBar.getValueArray();
      for (TabButton button : buttonValueArray) {
        LinearLayout tab = button.getPage();
        if (tab.getVisibility() == View.VISIBLE) {
          oldTab = button.getPage();
          button.setSelectedState(false);
        }

        button.getPage().setVisibility(View.GONE);
      }

      newTab.setVisibility(View.VISIBLE);
      tabButton.setSelectedState(true);

      if (tabListener != null) {
        tabListener.onTabChanged(newTab, oldTab);
      }
    }
  }

  /**
   * Actually add the tab views to the top of us
   */
  public void populate(int activePageID, final OnTabChangedListener tabListener) {

    buttonBar = new TabButtonBar(getContext());
    this.tabListener = tabListener;
    // Children are counted before the bar is added, so the bar isn't counted and every child cast
    // below is a page.
    final int pageCount = getChildCount();

    int buttonCount = 0;
    for (int p = 0; p < pageCount; p++) {
      if (getChildAt(p).getVisibility() == VISIBLE) {
        buttonCount++;
      }
    }

    buttonBar.setup(borderMargin, topMargin, buttonCount, new OnClickListener() {
      @Override
      public void onClick(View button) {
        // The button's tag is its TabButton, set by TabButtonBar.setup, and the listener field is
        // read at click time.
        selectTab((TabButton) button.getTag(), TabView.this.tabListener);
      }
    });

    TabButton[] buttonValueArray = buttonBar.getValueArray();
    TabViewPage showPage = null;

    int buttonIndex = 0;
    for (int p = 0; p < pageCount; p++) {
      TabViewPage child = (TabViewPage) getChildAt(p);

      if (child.getVisibility() == VISIBLE) {
        // If no visible page has activePageID, the first button is chosen below and the listener
        // isn't called.
        if (child.pageId == activePageID) {
          selectedTab = buttonValueArray[buttonIndex];
          showPage = child;
        }
        buttonValueArray[buttonIndex].setTitle(child.getTitle());
        buttonValueArray[buttonIndex].setPage(child);

        buttonIndex++;
      }
    }
    if (selectedTab == null) {
      selectedTab = buttonValueArray[0];
    }
    buttonBar.refreshLabels();

    addView(buttonBar);

    if (tabListener != null && showPage != null) {
      tabListener.onTabChanged(showPage, null);
    }
  }

  public void refreshSelection() {
    buttonBar.selectButton(selectedTab);
  }

  /**
   * A page hidden after populate keeps its button, because buttons are created only in populate.
   */
  public void hidePage(int pageId) {
    final int pageCount = getChildCount();

    for (int p = 0; p < pageCount; p++) {
      TabViewPage child = (TabViewPage) getChildAt(p);
      if (child.pageId == pageId) {
        child.setVisibility(View.GONE);
      }
    }
  }

  int height;
  int width;

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    buttonBar.layout(0, 0, buttonBar.getMeasuredWidth(), buttonBar.getMeasuredHeight());
    // The selected page goes below the bar, with the margins TabButtonBar gives its pages.
    LinearLayout page = selectedTab.getPage();
    page.layout(0, buttonBar.getMeasuredHeight(), r - l, buttonBar.getMeasuredHeight() + page.getMeasuredHeight() + topMargin + borderMargin);
    if (initialLayoutPending) // initial layout wasn't produced by selection, so we need to do it now
    {
      // A null listener is passed because populate has already reported the starting page.
      selectTab(selectedTab, null);
      initialLayoutPending = false;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int buttonBarHeight = 0;

    // height starts as the spec's size and is kept only when no tab is selected; otherwise it
    // becomes the bar height plus the selected page's height.
    height = MeasureSpec.getSize(heightMeasureSpec);
    width = MeasureSpec.getSize(widthMeasureSpec);

    if (buttonBar != null) {
      buttonBar.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      buttonBarHeight = buttonBar.getMeasuredHeight();
    }

    if (selectedTab != null) {
      LinearLayout page = selectedTab.getPage();
      page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
      height = buttonBarHeight + page.getMeasuredHeight();
    }

    setMeasuredDimension(width, height);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the buttons are enabled or disabled, and when disabling, the selected tab's button is
    // left as it is.
    buttonBar.setButtonsEnabled(enabled, selectedTab);
  }

  public interface OnTabChangedListener {
    void onTabChanged(TabViewPage page, TabViewPage prevPage);
  }
}
