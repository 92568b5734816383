// Stands in for the registry types of the crypto library (Tink) that PanelClient's library code uses: the key of a registered primitive constructor.
package app.registry;

public record ConstructorKey(Class keyClass, Class primitiveClass) {
}
