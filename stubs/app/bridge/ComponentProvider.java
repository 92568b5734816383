// Stands in for the Flutter engine and embedding, which are not served: a provider of the engine's components.
package app.bridge;

public final class ComponentProvider {
    public final int kind;

    public ComponentProvider(int kind) {
        this.kind = kind;
    }
}
