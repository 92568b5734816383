// Stands in for the registry types of the crypto library (Tink) that PanelClient's library code uses: the builder of a primitive registry.
package app.registry;

import java.util.HashMap;

public final class RegistryBuilder {
    public final HashMap constructors = new HashMap<>();
    public final HashMap wrappers = new HashMap<>();
}
