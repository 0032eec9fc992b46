// Stand-in for the native face detector behind android.media.FaceDetector (libFFTEm), which cannot run on the
// Robolectric host, written for this project. It is registered for the Robolectric host only
// (src/test/resources/robolectric.properties, shadows=shadows.FaceDetectorStandIn); the app keeps the platform detector.
// Plain detection, not face recognition: the bounding box of the pixels that clearly differ from the top-left corner
// colour is taken as one face, centred in the box, with eyes distance = box width / 3.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FaceDetector.class)
public class FaceDetectorStandIn {

    /** Sum of the red, green and blue differences from the corner colour that counts as "not background". */
    private static final int THRESHOLD = 96;
    private static final float CONFIDENCE = 0.6f;

    @RealObject
    private FaceDetector realDetector;
    private int maxFaces;

    @Implementation
    protected void __constructor__(int width, int height, int maxFaces) {
        this.maxFaces = maxFaces;
    }

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (maxFaces < 1 || faces.length < 1 || width == 0 || height == 0) {
            return 0;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int background = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int diff = Math.abs(Color.red(c) - Color.red(background))
                        + Math.abs(Color.green(c) - Color.green(background))
                        + Math.abs(Color.blue(c) - Color.blue(background));
                if (diff > THRESHOLD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return 0;
        }
        faces[0] = newFace((left + right) / 2f, (top + bottom) / 2f, (right - left + 1) / 3f);
        return 1;
    }

    private FaceDetector.Face newFace(float midX, float midY, float eyesDist) {
        try {
            // Face is an inner class with a private constructor and private fields.
            Constructor<FaceDetector.Face> constructor = FaceDetector.Face.class.getDeclaredConstructor(FaceDetector.class);
            constructor.setAccessible(true);
            FaceDetector.Face face = constructor.newInstance(realDetector);
            set(face, "mMidPointX", midX);
            set(face, "mMidPointY", midY);
            set(face, "mEyesDist", eyesDist);
            set(face, "mConfidence", CONFIDENCE);
            return face;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(FaceDetector.Face face, String name, float value) throws ReflectiveOperationException {
        Field field = FaceDetector.Face.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setFloat(face, value);
    }
}
