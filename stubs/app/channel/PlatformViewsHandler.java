// Stands in for the Flutter engine and embedding, which are not served: the handler of the platform-views channels.
package app.channel;

public interface PlatformViewsHandler {
    void createForPlatformViewLayer(ViewRequest request);

    long createForTextureLayer(ViewRequest request);

    void createPlatformView(ViewRequest request);

    void dispose(int viewId);

    void resize(ViewResize request, ChannelDispatcher callback);

    void offset(int viewId, double top, double left);

    void onTouch(ViewMotion touch);

    void setDirection(int viewId, int direction);

    void clearFocus(int viewId);

    void synchronizeToNativeViewHierarchy(boolean synchronize);

    boolean isSurfaceControlEnabled();
}
