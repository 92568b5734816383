// Stands in for the Flutter engine and embedding, which are not served: the keyboard state that the engine keeps.
package app.embedding;

import java.util.HashMap;
import java.util.Map;

public class KeyboardState {
    public final Map pressedKeys = new HashMap<>();
}
