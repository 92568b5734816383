/*
 * Wraps two platform calls: marking a VPN builder unmetered, and creating an ImageReader with
 * three buffers usable for GPU sampling and GPU rendering.
 */
package app.account;

import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.VpnService;

public abstract class VpnHelper {
    /** 关闭计量标志。 */
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    /** 像素格式为 PixelFormat.RGBA_8888。 */
    public static ImageReader createImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }
}
