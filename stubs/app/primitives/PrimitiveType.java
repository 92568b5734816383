// Stands in for the registry types of the crypto library (Tink) that PanelClient's library code uses: the primitive type a constructor builds.
package app.primitives;

public final class PrimitiveType {
}
