// Stands in for the Flutter engine and embedding, which are not served: the platform-views delegate of the accessibility bridge.
package io.flutter.plugin.platform;

import android.view.View;

import io.flutter.view.AccessibilityBridge;

public interface PlatformViewsAccessibilityDelegate {
    /** Attaches the accessibility bridge. */
    void attachAccessibilityBridge(AccessibilityBridge bridge);

    /** Whether the view is shown through a virtual display. */
    boolean usesVirtualDisplay(int viewId);

    /** The view with this id, or null. */
    View getPlatformViewById(int viewId);

    /** Detaches the accessibility bridge. */
    void detachAccessibilityBridge();
}
