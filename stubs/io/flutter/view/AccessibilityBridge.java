// Stands in for the Flutter engine and embedding, which are not served: the accessibility bridge.
package io.flutter.view;

public final class AccessibilityBridge {
}
