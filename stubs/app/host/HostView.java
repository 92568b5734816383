// Stands in for the Flutter engine and embedding, which are not served: the view that shows the engine's output.
package app.host;

public final class HostView {
}
