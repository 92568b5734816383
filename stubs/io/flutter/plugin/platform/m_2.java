// Stands in for the Flutter engine and embedding, which are not served: the controller of the platform views shown through virtual displays or layers.
// It holds no views here.
package io.flutter.plugin.platform;

import android.view.View;

public final class m_2 {
    public ViewsChannelHandler x;
    public AccessibilityEventsDelegate k;
    public boolean t;

    public boolean e(int viewId) {
        return false;
    }

    public View h(int viewId) {
        return null;
    }

    public void j() {
    }
}
