// The start: the host's part of running the app, which Android does on a device. It starts the
// backend stand-in, gives the device two cameras, a preview surface and media info for the
// ringtone player, launches the launcher activity, runs the main looper, opens each activity the
// app starts and prints each screen shown, with a PNG of it in target/screens/. Not a test of the
// suite: run it by name (see the README).
package com.lorrarex.pandora.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final File SCREENS = new File("target/screens");
    private static final long STEP_MS = 50;
    /** The app rests once no new screen has come for this long. */
    private static final long REST_MS = 8000;

    private int screens = 0;

    @Test
    public void run() throws Exception {
        File[] old = SCREENS.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        SCREENS.mkdirs();
        BackendServer backend = BackendServer.start(80);
        try {
            registerDevice();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<? extends Activity> current = show(launch);
            long quiet = 0;
            while (quiet < REST_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                Thread.sleep(10);
                quiet += STEP_MS;
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    leave(current);
                    current = show(next);
                    quiet = 0;
                } else if (next != null) {
                    System.out.println("The app asks for " + next);
                }
                if (current.get().isFinishing() && !current.get().isDestroyed()) {
                    leave(current);
                    current.destroy();
                }
            }
            leave(current);
        } finally {
            backend.stop();
        }
    }

    /** What the device gives: a back and a front camera, and the ringtones' lengths. */
    public static void registerDevice() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private ActivityController<? extends Activity> show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        System.out.println("Screen: " + type.getSimpleName());
        if (controller.get().isFinishing()) {
            return controller.destroy();
        }
        controller.start().postCreate(null).resume();
        // The surfaces come with the window, before the activity's posts run.
        surfaces(controller.get().getWindow().getDecorView(), true);
        return controller.visible();
    }

    /** A screen that is left is saved, paused and stopped, and its surfaces go with its window. */
    private void leave(ActivityController<? extends Activity> controller) throws Exception {
        if (!controller.get().isDestroyed()) {
            save(controller.get());
            controller.pause();
            surfaces(controller.get().getWindow().getDecorView(), false);
            controller.stop();
        }
    }

    /** Android creates a shown SurfaceView's surface, gives it its size, and destroys it when hidden. */
    public static void surfaces(View view, boolean create) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView shadow = Shadow.extract(view);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadow.getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (create) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            if (create) {
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                surfaces(group.getChildAt(i), create);
            }
        }
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File(SCREENS, ++screens + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
