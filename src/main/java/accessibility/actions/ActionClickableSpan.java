/*
 * ClickableSpan that forwards a click to an accessibility node. onClick puts the span id into a
 * new Bundle under the key ACCESSIBILITY_CLICKABLE_SPAN_ID and asks nodeInfo to perform actionCode
 * with that Bundle. The clicked widget is never consulted, since each span is bound to one node
 * and one action when it is built.
 */
package accessibility.actions;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Span that, when clicked, performs the given action with its span id as argument.
 */
public final class ActionClickableSpan extends ClickableSpan {

    private final int                           spanId;
    private final AccessibilityNodeInfoCompat   nodeInfo;
    private final int                           actionCode;

    public ActionClickableSpan(int spanId, AccessibilityNodeInfoCompat nodeInfo, int actionCode) {
        this.spanId = spanId;
        this.nodeInfo = nodeInfo;
        this.actionCode = actionCode;
    }

    @Override
    public void onClick(View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        nodeInfo.performAction(actionCode, arguments);

    }
}
