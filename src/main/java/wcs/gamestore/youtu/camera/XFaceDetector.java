package wcs.gamestore.youtu.camera;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * Runs android.media.FaceDetector on a bitmap in a background thread and reports the result
 * through FaceDetectCallback, on that thread.
 */
public class XFaceDetector {

    private static final int MAX_FACES = 1;

    private FaceDetectCallback mCallback;

    public void setFaceDetectCallback(FaceDetectCallback callback) {
        mCallback = callback;
    }

    /**
     * The detector needs an RGB_565 bitmap of even width, so a copy of that form is detected and
     * is the bitmap handed to the callback.
     */
    public void start(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap face = toDetectable(bitmap);
                FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
                int faceNumber = new FaceDetector(face.getWidth(), face.getHeight(), MAX_FACES).findFaces(face, faces);
                if (mCallback != null) {
                    mCallback.detectCallback(faceNumber, face, faces);
                }
            }
        }).start();
    }

    private static Bitmap toDetectable(Bitmap bitmap) {
        int width = bitmap.getWidth() & ~1;
        Bitmap even = width == bitmap.getWidth() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight());
        return even.getConfig() == Bitmap.Config.RGB_565 ? even : even.copy(Bitmap.Config.RGB_565, false);
    }

    public interface FaceDetectCallback {

        void detectCallback(int faceNumber, Bitmap face, FaceDetector.Face[] faceSet);
    }
}
