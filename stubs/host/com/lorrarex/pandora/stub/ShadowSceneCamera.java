// Stands in for the camera hardware, which Robolectric lacks: the camera "sees" the scene image
// named by system property pandora.scene (default stubs/host/scene-face.png) as the preview shows
// it; a picture is that scene as a JPEG, and face detection reports the region
// ShadowRegionFaceDetector finds in it. Both come in the sensor's orientation, as a device with
// the camera info of AppStart.registerDevice (back 90, front 270) gives them.
package com.lorrarex.pandora.stub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {

    private static final long FACE_INTERVAL_MS = 300;

    @RealObject
    private Camera realCamera;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Camera.FaceDetectionListener faceListener;
    private boolean detecting;

    private final Runnable faceTick = new Runnable() {
        @Override
        public void run() {
            if (!detecting) {
                return;
            }
            if (faceListener != null && isPreviewing()) {
                faceListener.onFaceDetection(detectFaces(), realCamera);
            }
            if (detecting) {
                mainHandler.postDelayed(this, FACE_INTERVAL_MS);
            }
        }
    };

    /** The scene the camera sees: the file named by pandora.scene, read at each use. */
    public static File sceneFile() {
        return new File(System.getProperty("pandora.scene", "stubs/host/scene-face.png"));
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        Bitmap scene = loadScene();
        Bitmap picture = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), toSensor(), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        byte[] data = out.toByteArray();
        mainHandler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (postview != null) {
                postview.onPictureTaken(null, realCamera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, realCamera);
            }
        });
    }

    /** The device's flash also has a torch mode. */
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.setSupportedFlashModes("auto", "on", "off", "torch");
        return parameters;
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        faceListener = listener;
    }

    /** Reports the scene's faces every 300 ms while the preview runs, until stopped or released. */
    @Implementation
    protected void startFaceDetection() {
        // A repeat call here just restarts the ticks, while Android's Camera throws when face
        // detection is already running.
        mainHandler.removeCallbacks(faceTick);
        detecting = true;
        mainHandler.postDelayed(faceTick, FACE_INTERVAL_MS);
    }

    @Implementation
    protected void stopFaceDetection() {
        detecting = false;
        mainHandler.removeCallbacks(faceTick);
    }

    @Implementation
    @Override
    protected void release() {
        stopFaceDetection();
        super.release();
    }

    private Camera.Face[] detectFaces() {
        Bitmap scene = loadScene();
        Rect region = ShadowRegionFaceDetector.findRegion(scene);
        if (region == null) {
            return new Camera.Face[0];
        }
        int w = scene.getWidth();
        int h = scene.getHeight();
        RectF rect = new RectF(toCamera(region.left, w), toCamera(region.top, h),
                toCamera(region.right, w), toCamera(region.bottom, h));
        toSensor().mapRect(rect);
        Camera.Face face = new Camera.Face();
        face.rect = new Rect();
        rect.round(face.rect);
        // The score and id are fixed, unlike a real detector's per-face values.
        face.score = 100;
        face.id = 1;
        return new Camera.Face[] {face};
    }

    /**
     * From the preview's view to the sensor's: the inverse of the Camera.Face docs' mapping for
     * display orientation 90 (and the front camera's mirror). The back camera's sensor sees the
     * view turned 90 degrees counter-clockwise; the front camera's, mirrored, then turned clockwise.
     */
    private Matrix toSensor() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(ReflectionHelpers.<Integer>getField(this, "id"), info);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }
        return matrix;
    }

    /** Maps a pixel coordinate to the camera's -1000..1000 range. */
    private static int toCamera(int value, int size) {
        return value * 2000 / size - 1000;
    }

    private static Bitmap loadScene() {
        File file = sceneFile();
        Bitmap scene = BitmapFactory.decodeFile(file.getPath());
        if (scene == null) {
            throw new IllegalStateException("cannot read the scene " + file.getAbsolutePath());
        }
        return scene;
    }
}
