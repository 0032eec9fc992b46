/*
 * Opens a camera when the view is attached, starts its preview once the surface exists, and passes
 * each preview frame to the registered CameraPreviewCallBack. Attach and surface events arrive
 * separately, so they share mCamera: surfaceCreated does its work only if openCamera succeeded,
 * and a failure at either step reports ERROR_CAMERA_OPEN. The owner must call onRelease, because a
 * destroyed surface only stops the preview.
 */
package wcs.gamestore.youtu.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview view: opens the front camera (camera 0 when there is none) once attached to a
 * window, shows the preview on its surface and hands every preview frame (NV21) to the callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Code passed to onCameraPreviewError when the camera cannot be opened or previewed.
     */
    public static final int ERROR_CAMERA_OPEN = 1;

    private Camera mCamera;
    private CameraPreviewCallBack mCallBack;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view so that the surface lifecycle calls below reach it.
        getHolder().addCallback(this);
    }

    public void setCameraPreviewCallBack(CameraPreviewCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        openCamera();
    }

    private void openCamera() {
        // A second attach keeps the camera that is already open.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(findCameraId());
            // This rotates only what is shown; frames given to onPreviewFrame keep the sensor's
            // orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            // Camera.open throws when the camera is busy or missing; a null mCamera then makes
            // surfaceCreated do nothing.
            mCamera = null;
            onError();
        }
    }

    private int findCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            onError();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here, so a recreated surface restarts its preview in
        // surfaceCreated.
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCallBack != null) {
            mCallBack.onPreviewFrame(data, camera);
        }
    }

    private void onError() {
        if (mCallBack != null) {
            mCallBack.onCameraPreviewError(ERROR_CAMERA_OPEN);
        }
    }

    /**
     * Stops the preview and releases the camera; safe to call more than once.
     */
    public void onRelease() {
        if (mCamera != null) {
            // Clearing the callback first stops frames from reaching the owner while the camera is
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public interface CameraPreviewCallBack {

        void onPictureTaken(Bitmap picture);

        void onPreviewFrame(byte[] data, Camera camera);

        void onCameraPreviewError(int code);
    }
}
