// Stands in for the Flutter engine and embedding, which are not served: the platform-views delegate of the accessibility bridge.
package io.flutter.plugin.platform;

import android.view.View;

import io.flutter.view.n_2;

public interface i_2 {
    /** Attaches the accessibility bridge. */
    void b(n_2 bridge);

    /** Whether the view is shown through a virtual display. */
    boolean e(int viewId);

    /** The view with this id, or null. */
    View h(int viewId);

    /** Detaches the accessibility bridge. */
    void j();
}
