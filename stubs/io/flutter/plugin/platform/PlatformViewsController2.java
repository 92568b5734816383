// Stands in for the Flutter engine and embedding, which are not served: the controller of the platform views drawn on surfaces of their own.
// It holds no views here.
package io.flutter.plugin.platform;

import android.view.View;

import app.views.ViewRegistry;

import io.flutter.embedding.engine.FlutterJNI;

public final class PlatformViewsController2 {
    public ViewsChannelHandler channelHandler;
    public AccessibilityEventsDelegate accessibilityEventsDelegate;
    public FlutterJNI flutterJNI;
    public ViewRegistry registry;

    public View getPlatformViewById(int viewId) {
        return null;
    }

    public void detachAccessibilityBridge() {
    }
}
