/*
 * Pairs a tab's button with its title and page. TabButtonBar sets the button and TabView sets the
 * title and page; the shown text updates only in refreshLabels.
 */
package com.garvalio.views.tabView;

import com.garvalio.views.SFButton;

public class TabButton {

  public SFButton button;
  private String title;
  private TabViewPage page;

  public TabViewPage getPage() {
    return page;
  }

  public String getTitle() {
    return title;
  }

  public void setPage(TabViewPage page) {
    this.page = page;
  }

  public void setSelectedState(boolean state) {
    this.button.setSelected(state);
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
