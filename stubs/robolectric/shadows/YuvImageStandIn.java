// Stand-in for the native JPEG encoder behind android.graphics.YuvImage.compressToJpeg, which Robolectric runs in
// neither graphics mode (it answers false and writes nothing), written for this project. It is registered for the
// Robolectric host only (src/test/resources/robolectric.properties); the app keeps the platform encoder.
// NV21 only, as the app's camera frames are: the rectangle is turned into RGB (JFIF full-range BT.601) and written
// by javax.imageio's JPEG writer at its default quality.
package shadows;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageStandIn {

    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (realImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] data = realImage.getYuvData();
        int[] strides = realImage.getStrides();
        int chromaStart = strides[0] * realImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = data[y * strides[0] + x] & 0xff;
                int chroma = chromaStart + (y / 2) * strides[1] + (x & ~1);
                int v = (data[chroma] & 0xff) - 128;
                int u = (data[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344136 * u - 0.714136 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        try {
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
