// Stands in for the Flutter engine and embedding, which are not served: a platform-view request from Dart.
package app.channel;

public final class ViewMotion {
    public int viewId;
}
