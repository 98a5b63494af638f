/*
 * Runs on the UI thread after ShowListTask has built the list content and the screen rectangle,
 * and shows the cell's choices over the row. Read-only list columns get a list popup with dividers
 * and a floating button handled by ItemClickListener, while other columns get a bubble popup whose
 * selections go to ItemSelectListener. In both cases a dismiss runner ends the row's busy look
 * when the popup is removed.
 */
package com.garvalio.views.cellMenu;

import android.graphics.Rect;
import android.view.View;

import com.garvalio.DimenIds;
import com.garvalio.entry.BaseField;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.Popup;

class PositionPopupTask implements Runnable {

  final ShowListTask owner;
  final ListBoxContent listBoxContent;
  final BaseField field;
  final Rect localRect;
  final int spacing;

  PositionPopupTask(ShowListTask owner, ListBoxContent listBoxContent, BaseField field, Rect localRect, int spacing) {
    this.owner = owner;
    this.listBoxContent = listBoxContent;
    this.field = field;
    this.localRect = localRect;
    this.spacing = spacing;
  }

  @Override
  public void run() {

    if (owner.column.getDataType().isReadOnlyList()) { // Floating buttons only available in multi-select
      Popup popupView = listBoxContent.createPopupView(owner.group.context, ListPopup.DividerMode.ADD_DIVIDER, null, null);
      ((ListPopup) popupView).addFloatingButton(new ItemClickListener(this));
      localRect.offset(0, owner.group.context.getResources().getDimensionPixelSize(DimenIds.tableFudge) * 4);
      owner.popupView.showPopup(popupView, localRect.left + 2, localRect.right + 2, localRect.top, localRect.bottom, true);
      popupView.setNotifyRemoved(new ListDismissRunner(this));
    } else {
      BubblePopupView popupView = listBoxContent.createPopup(owner.group.context, spacing, new ItemSelectListener(this));
      // The popup layout's width is the upper bound for this measure, so the horizontal centring
      // below works with the popup's real width.
      popupView.measure(View.MeasureSpec.makeMeasureSpec(owner.popupView.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      int popupViewWidth = popupView.getMeasuredWidth();

      // Start aligned with the button
      int left = localRect.left + 2;
      int right = localRect.right + 2;

      if (localRect.width() < popupViewWidth) // Popup doesn't fit within the button area
      {
        // Example: a cell from 100 to 160 (width 60) and a popup 120 wide give extraSpace 60, so
        // left 102 becomes 72 and right 162 becomes 192. An odd extraSpace loses one pixel, and an
        // extraSpace of 1 leaves the cell bounds unchanged.
        int extraSpace = popupViewWidth - localRect.width(); // left and right distances
        int leftAdd = extraSpace / 2;
        int rightAdd = extraSpace / 2;
        if (leftAdd > 0) {
          left -= leftAdd;
          right += rightAdd;
          // Clamping keeps a 2 px left edge and moves the right edge by the same amount, so the
          // width is kept. If the range passes the layout's right edge, the whole range moves left
          // and is clamped again at 2.
          if (left < 2) {
            right += 2 - left;
            left = 2;
          }
          if (right > owner.popupView.getRight()) {
            leftAdd = right - owner.popupView.getRight();
            right = owner.popupView.getRight();
            left -= leftAdd;
            if (left < 2) {
              left = 2;
            }
          }
        }
      }

      // The vertical range starts four line spacings above the row centre and spans seven, e.g.
      // centre 500 and spacing 20 give 420 to 560.
      int popupBottom = localRect.centerY() - (int) (spacing * 4f); // Center the popup on the row
      owner.popupView.showPopup(popupView, left, right, popupBottom, popupBottom + spacing * 7, true);
      popupView.setNotifyRemoved(new PopupDismissRunner(this));
    }
  }
}
