// Stands in for the Flutter engine and embedding, which are not served: the holder of the accessibility bridge in a platform-views controller.
package io.flutter.plugin.platform;

import io.flutter.view.AccessibilityBridge;

public final class AccessibilityEventsDelegate {
    public AccessibilityBridge accessibilityBridge;
}
