package app.account;

import android.media.ImageReader;
import android.net.VpnService;

/**
 * Holds no state; each method wraps a single platform call.
 */
public abstract class VpnHelper {
    /** 关闭计量标志。 */
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    /** 像素格式 1 即 PixelFormat.RGBA_8888。 */
    public static ImageReader createImageReader(int w, int h) {
        return ImageReader.newInstance(w, h, 1, 3, 768L);
    }
}
