// Stands in for the Flutter engine and embedding, which are not served: the registry of platform-view factories by view type.
package app.views;

import java.util.HashMap;
import java.util.Map;

public final class ViewRegistry {
    public final Map factories = new HashMap<>();
}
