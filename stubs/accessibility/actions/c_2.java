// Stands for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (androidx.core:core) under
// its obfuscated name accessibility.actions.c_2; F = performAction(int, Bundle).
package accessibility.actions;

public final class c_2 {
    private final androidx.core.view.accessibility.AccessibilityNodeInfoCompat info;

    public c_2(androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) { this.info = info; }

    public boolean F(int action, android.os.Bundle arguments) { return info.performAction(action, arguments); }
}
