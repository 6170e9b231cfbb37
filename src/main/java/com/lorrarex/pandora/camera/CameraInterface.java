package com.lorrarex.pandora.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.lorrarex.pandora.manager.Logger;

import java.io.IOException;
import java.util.List;

/**
 * The one camera of the app: opening by id, preview, face detection, pictures and the torch.
 */
public class CameraInterface {

    private static CameraInterface instance;

    private Camera camera;
    /**
     * Kept across stopCamera, so a recreated surface reopens the camera that was last used.
     */
    private int cameraId = 0;
    private boolean isPreviewing = false;
    private boolean isDetecting = false;
    private Camera.FaceDetectionListener faceDetectionListener;

    public interface CamOpenOverCallback {
        void cameraHasOpened();
    }

    public interface TakePictureListener {
        void onPictureTaken(byte[] data, Camera camera);
    }

    private CameraInterface() {
    }

    public static synchronized CameraInterface getInstance() {
        if (instance == null) {
            instance = new CameraInterface();
        }
        return instance;
    }

    /**
     * Opens only when no camera is held; if one is already open, the id is ignored and the
     * callback still runs. If opening fails, the callback is skipped.
     */
    public void openCamera(Context context, CamOpenOverCallback callback, int id) {
        if (camera == null) {
            try {
                camera = Camera.open(id);
                // Updated only after a successful open, so a failed switch keeps the previous id.
                cameraId = id;
            } catch (RuntimeException e) {
                Logger.errorWithTrace("CAMERA", e);
                return;
            }
        }
        if (callback != null) {
            callback.cameraHasOpened();
        }
    }

    /**
     * Starts the preview on the holder with the preview and picture sizes closest to the screen's
     * height/width ratio (camera sizes are landscape, so width/height is compared).
     */
    public void startPreview(CameraSurfaceView surfaceView, SurfaceHolder holder, float ratio) {
        if (camera == null) {
            return;
        }
        // Preview size cannot change while a preview runs, so the running one is stopped first.
        if (isPreviewing) {
            camera.stopPreview();
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = closestSize(parameters.getSupportedPreviewSizes(), ratio);
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        Camera.Size pictureSize = closestSize(parameters.getSupportedPictureSizes(), ratio);
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        camera.setParameters(parameters);
        // Turns the sensor's landscape frames upright for a portrait screen.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // The preview still starts when the display could not be set; the failure is only
            // logged.
            Logger.errorWithTrace("CAMERA", e);
        }
        camera.startPreview();
        isPreviewing = true;
        // Detection ends with the preview, so startFaceDetection has to be called again.
        isDetecting = false;
    }

    /**
     * Compares width/height with the ratio. With ratio 1.78, 1920x1080 differs by 0 and 640x480 by
     * 0.44. On a tie the earlier size stays. A null or empty list gives null, and the camera's
     * default is kept.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, float ratio) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs((float) size.width / size.height - ratio)
                        < Math.abs((float) best.width / best.height - ratio)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /**
     * Stops detection and preview and frees the device, so another id can be opened.
     */
    public void stopCamera() {
        if (camera != null) {
            // Cleared first so no frame reaches the screen's callback during shutdown.
            camera.setPreviewCallback(null);
            // Stopped only when this class started it.
            if (isDetecting) {
                camera.stopFaceDetection();
            }
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Reset even when no camera was held.
        isPreviewing = false;
        isDetecting = false;
    }

    /**
     * Frees the device and forgets the screen's face listener.
     */
    public void release() {
        stopCamera();
        // After this, startFaceDetection hands the camera a null listener until one is set again.
        faceDetectionListener = null;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Does nothing while no camera is held; the callback is not remembered for the next camera.
     */
    public void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * Only stored here; it reaches the camera in startFaceDetection, so it may be set before
     * opening.
     */
    public void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceDetectionListener = listener;
    }

    /**
     * Hands the face listener to the camera and starts detection, once the preview runs.
     */
    public void startFaceDetection() {
        // Needs a running preview; a second call while detecting does nothing.
        if (camera == null || !isPreviewing || isDetecting) {
            return;
        }
        camera.setFaceDetectionListener(faceDetectionListener);
        try {
            camera.startFaceDetection();
            // Set only on success, so a failed start can be tried again.
            isDetecting = true;
        } catch (RuntimeException e) {
            Logger.errorWithTrace("CAMERA", e);
        }
    }

    /**
     * Takes a JPEG picture; the preview, which stops for the picture, goes on afterwards.
     */
    public void takePicture(final TakePictureListener listener) {
        if (camera == null) {
            return;
        }
        // The picture stops the preview, so detection is refused until the callback restarts it.
        isPreviewing = false;
        isDetecting = false;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                // The preview restarts only if the camera that took the picture is still the one
                // held. After a stop or a switch, the listener still gets the data.
                if (pictureCamera == camera) {
                    camera.startPreview();
                    // Detection is not restarted here; isDetecting stays false.
                    isPreviewing = true;
                }
                if (listener != null) {
                    listener.onPictureTaken(data, pictureCamera);
                }
            }
        });
    }

    /**
     * Turns the torch on or off; false when the camera is closed or has no such flash mode.
     */
    public boolean setFlash(boolean on) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // A null list means the camera has no flash modes.
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }
}
