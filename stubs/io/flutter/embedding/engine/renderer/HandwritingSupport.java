// Stands in for the Flutter engine and embedding, which are not served: its renderer helper, called on the text-input view from API 33.
package io.flutter.embedding.engine.renderer;

import android.view.View;

public final class HandwritingSupport {
    public static void disableAutoHandwriting(View view) {
    }
}
