// Stands in for the Flutter engine and embedding, which are not served: the type of a view shown by the app in place of a platform view.
package io.flutter.plugin.platform;

public interface PlatformView {
}
