/*
 * A white LinearLayout page that reads its id and title from the custom XML attributes page_id and
 * page_name; TabView matches the id against activePageID and puts the title on the page's button.
 */
package com.garvalio.views.tabView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garvalio.common.SailUtils;

public class TabViewPage extends LinearLayout {
  int pageId;
  String title;

  public TabViewPage(Context context, AttributeSet set) {
    super(context, set);
    // A missing page_id gives -1.
    pageId = set.getAttributeIntValue("http://garvalio.com/schema", "page_id", -1);

    int name = set.getAttributeResourceValue("http://garvalio.com/schema", "page_name", -1);
    // Without a page_name string resource, the title falls back to fixed text.
    if (name != -1) {
      title = getResources().getString(name);
    } else {
      title = "Name Not Found";
    }

    setBackgroundColor(Color.WHITE);
  }

  public void resetFocus() {
    View focusedChild = getFocusedChild();
    if (focusedChild != null) {
      SailUtils.hideKeyboard(focusedChild);
    } else {
      SailUtils.hideKeyboard(this);
    }
  }

  public int getPageId() {
    return pageId;
  }

  public String getTitle() {
    return title;
  }
}
