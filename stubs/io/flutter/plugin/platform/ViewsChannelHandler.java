// Stands in for the Flutter engine and embedding, which are not served: a platform-views controller's handler of its channel; controller is the one it belongs to.
// No platform views run here, so each request does nothing.
package io.flutter.plugin.platform;

import app.channel.ChannelDispatcher;
import app.channel.ViewMotion;
import app.channel.ViewRequest;
import app.channel.ViewResize;

public final class ViewsChannelHandler {
    public Object controller;

    public void createForPlatformViewLayer(ViewRequest request) {
    }

    public long createForTextureLayer(ViewRequest request) {
        return 0L;
    }

    public void dispose(int viewId) {
    }

    public void resize(ViewResize request, ChannelDispatcher callback) {
    }

    public void offset(int viewId, double top, double left) {
    }

    public void onTouch(ViewMotion touch) {
    }

    public void setDirection(int viewId, int direction) {
    }

    public void clearFocus(int viewId) {
    }
}
