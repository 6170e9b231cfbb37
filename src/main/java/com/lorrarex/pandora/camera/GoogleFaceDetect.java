package com.lorrarex.pandora.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * The camera's face listener: each face event is posted to the screen's handler as message 0.
 */
public class GoogleFaceDetect implements Camera.FaceDetectionListener {

    private final Handler handler;

    public GoogleFaceDetect(Context context, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The faces array goes as the message's obj with what 0; the handler reads it on its own
        // looper.
        handler.obtainMessage(0, faces).sendToTarget();
    }
}
