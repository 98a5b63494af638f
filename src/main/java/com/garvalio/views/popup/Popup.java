/*
 * Operations a popup host uses: placement through the pointer, offsets and touch forwarding,
 * outside-touch tests, back and dismiss handling, removal notice, and lookup by tag and id.
 */
package com.garvalio.views.popup;

import android.view.View;

import com.garvalio.common.PopupViewLayout;

public interface Popup {
    Object getTag();

    void setControlView(View targetView);

    boolean forwardTouch(PopupViewLayout holder);

    void onBackPressed();

    void dismiss();

    int computeOffset(int popupAnchorViewOffset, int rowY);

    boolean isOutsideTouch(int[] coordinates);

    BasePopup.ArrowPosition getPointer();

    void setNotifyRemoved(Runnable notifyRemoved);

    String getPopupId();
}
