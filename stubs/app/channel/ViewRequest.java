// Stands in for the Flutter engine and embedding, which are not served: a platform-view creation request from Dart.
package app.channel;

public final class ViewRequest {
    public int viewId;
    public String viewType;
}
