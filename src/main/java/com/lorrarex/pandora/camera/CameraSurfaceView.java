/*
 * Binds the shared camera to this surface's lifecycle: creation opens it, each size change
 * restarts the preview with the screen ratio, and destruction stops and releases it.
 */
package com.lorrarex.pandora.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorrarex.pandora.util.DeviceHelper;

/**
 * The preview surface: the camera opens when the surface exists and previews once it has a size.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final SurfaceHolder surfaceHolder;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraInterface cameraInterface = CameraInterface.getInstance();
        // No callback is given, and the id is the last one opened successfully (0 at first), so a
        // surface recreated after a camera switch reopens that same camera.
        cameraInterface.openCamera(getContext(), null, cameraInterface.getCameraId());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        CameraInterface.getInstance().startPreview(this, holder, DeviceHelper.getScreenRatio(getContext()));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the device whenever the surface goes away.
        CameraInterface.getInstance().stopCamera();
    }
}
