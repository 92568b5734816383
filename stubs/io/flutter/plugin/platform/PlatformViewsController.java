// Stands in for the Flutter engine and embedding, which are not served: the controller of the platform views shown through virtual displays or layers.
// It holds no views here.
package io.flutter.plugin.platform;

import android.view.View;

public final class PlatformViewsController {
    public ViewsChannelHandler channelHandler;
    public AccessibilityEventsDelegate accessibilityEventsDelegate;
    public boolean synchronizeToNativeViewHierarchy;

    public boolean usesVirtualDisplay(int viewId) {
        return false;
    }

    public View getPlatformViewById(int viewId) {
        return null;
    }

    public void detachAccessibilityBridge() {
    }
}
