// Stands in for the Flutter engine and embedding, which are not served: the state of the host that runs the engine.
package app.host;

public final class HostState {
}
