/*
 * Interface for handling accessibility actions on a container view. onAction receives the
 * container and one of the nested action types. Each type is an empty final subclass of
 * AccessibilityAction, so an implementation tells them apart by concrete class, and the base
 * addExtras adds nothing to the extras Bundle.
 */
package accessibility.actions;

import android.os.Bundle;
import android.view.View;

public interface ActionHandler {

    public abstract class AccessibilityAction {

        static {
            new Bundle();
        }

        public void addExtras(Bundle extras) {
        }
    }

    public final class ClickAction      extends AccessibilityAction {}
    public final class LongClickAction  extends AccessibilityAction {}
    public final class ScrollAction     extends AccessibilityAction {}
    public final class FocusAction      extends AccessibilityAction {}
    public final class HoverAction      extends AccessibilityAction {}
    public final class SelectAction     extends AccessibilityAction {}
    public final class DismissAction    extends AccessibilityAction {}

    boolean onAction(View container, AccessibilityAction action);
}
