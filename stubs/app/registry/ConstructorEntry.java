// Stands in for the registry types of the crypto library (Tink) that PanelClient's library code uses: a primitive constructor.
package app.registry;

public final class ConstructorEntry {
    public final Class keyClass;

    public ConstructorEntry(Class keyClass) {
        this.keyClass = keyClass;
    }
}
