// Stand-in for android.graphics.Bitmap's transformed copy (createBitmap with a Matrix), which Robolectric's legacy
// graphics mode does not draw (the copy has the right size but no pixels), written for this project. It is registered
// for the Robolectric host only (src/test/resources/robolectric.properties); the app keeps the platform Bitmap.
// Every other Bitmap call is the legacy shadow's own; a transformed copy is drawn by sampling the source through the
// inverted matrix, nearest pixel.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class BitmapStandIn extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        }
        int[] from = new int[width * height];
        src.getPixels(from, 0, width, x, y, width, height);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        int outWidth = Math.round(bounds.width());
        int outHeight = Math.round(bounds.height());
        int[] to = new int[outWidth * outHeight];
        float[] point = new float[2];
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                point[0] = bounds.left + col + 0.5f;
                point[1] = bounds.top + row + 0.5f;
                inverse.mapPoints(point);
                int sx = (int) Math.floor(point[0]);
                int sy = (int) Math.floor(point[1]);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    to[row * outWidth + col] = from[sy * width + sx];
                }
            }
        }
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, src.getConfig());
        out.setPixels(to, 0, outWidth, 0, 0, outWidth, outHeight);
        return out;
    }
}
