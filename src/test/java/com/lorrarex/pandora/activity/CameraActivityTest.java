/*
 * Drives CameraActivity under Robolectric after AppStart.registerDevice, with the "pandora.scene"
 * property pointing at a scene image. A face event or a picked album photo should lead to a saved
 * face crop handed to ExecuteActivity; a picture without a whole face should toast and leave
 * capture running. setUp clears the CameraInterface singleton, tearDown clears the property and
 * winds down the activity. Waits go through Looping.until, and crops are checked by sampling
 * pixels.
 */
package com.lorrarex.pandora.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.widget.ImageView;

import com.lorrarex.pandora.Looping;
import com.lorrarex.pandora.R;
import com.lorrarex.pandora.camera.CameraInterface;
import com.lorrarex.pandora.stub.AppStart;
import com.lorrarex.pandora.stub.ShadowRegionFaceDetector;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * A relative path resolved against the working directory, so the tests must run where stubs/
     * is found.
     */
    private static final String FACE = new File("stubs/host/scene-face.png").getAbsolutePath();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        // The singleton outlives a test in the same JVM; nulling it by reflection makes the next
        // getInstance build one with no camera and id 0.
        ReflectionHelpers.setStaticField(CameraInterface.class, "instance", null);
        AppStart.registerDevice();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // System properties are JVM-wide, so a scene set by one test would otherwise reach the
        // next.
        System.clearProperty("pandora.scene");
        if (controller != null) {
            // Only when start() ran; walking the rest of the lifecycle lets the activity's
            // teardown run before the next test.
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        controller = Robolectric.buildActivity(CameraActivity.class).create().start().postCreate(null).resume();
        AppStart.surfaces(controller.get().getWindow().getDecorView(), true);
        activity = controller.visible().get();
    }

    private Intent executed() throws InterruptedException {
        // The wait's result is ignored; the assertNotNull below reports a timeout with a message.
        Looping.until(() -> app.peekNextStartedActivity() != null, 10000);
        // Unlike the peek used for waiting, this removes the intent from the queue, so a later
        // call sees only newer starts.
        Intent next = app.getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(ExecuteActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void face(int left, int top, int right, int bottom) {
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(left, top, right, bottom);
        // Feeds the activity's GoogleFaceDetect, which posts the faces to its handler as message
        // 0; Camera.Face rects use the -1000..1000 driver coordinates, and the camera argument is
        // null.
        activity.googleFaceDetect.onFaceDetection(new Camera.Face[] {face}, null);
    }

    private static boolean faceIn(Bitmap b, int fromX, int toX) {
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                int p = b.getPixel(x, y);
                // A pixel counts as face when its channels differ from (200, 216, 232) by more
                // than 60 in sum; (150, 216, 232) differs by 50 and does not count.
                if (Math.abs(Color.red(p) - 200) + Math.abs(Color.green(p) - 216) + Math.abs(Color.blue(p) - 232) > 60) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean eyesIn(Bitmap b, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Dark means a channel sum below 300, e.g. (90, 90, 90) sums to 270.
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 300) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The scene's face as the preview shows it: taller than wide, its eyes in its upper half. */
    private static void assertUpright(Bitmap crop) {
        // Taller than wide rules out a quarter turn; dark pixels only above the region's centre
        // rule out upside down.
        Rect face = ShadowRegionFaceDetector.findRegion(crop);
        assertTrue("face turned: " + face, face.height() > face.width());
        assertTrue(eyesIn(crop, face.top, face.centerY()));
        assertFalse(eyesIn(crop, face.centerY(), face.bottom));
    }

    @Test
    public void cameraFaceTakesPictureAndOpensExecute() throws Exception {
        start();
        Intent next = executed();
        // The camera path saves to abc.jpg in the app's pictures directory and passes that path
        // on.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "abc.jpg");
        assertEquals(file.getPath(), next.getStringExtra("faceImage"));
        assertUpright(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void pictureWithoutFaceToastsAndCapturingGoesOn() throws Exception {
        System.setProperty("pandora.scene", "stubs/host/scene-plain.png");
        start();
        // Waits until the activity has finished what the start gave it, so the faces below are
        // handled from an idle state.
        assertTrue(Looping.until(() -> !activity.isProcessing, 2000));
        // Each camera gets both rects: only the one matching the open camera should be pictured
        // and toasted, the other ignored.
        face(-200, -500, 500, 360);
        assertFalse("front camera's frame, back camera", Looping.until(() -> ShadowToast.shownToastCount() > 0, 2000));
        face(-500, -500, 200, 360);
        // The plain scene holds no whole face, so the picture fails and exactly one toast appears.
        assertTrue(Looping.until(() -> ShadowToast.shownToastCount() == 1, 10000));
        assertEquals("人脸不完整,请重试", ShadowToast.getTextOfLatestToast());
        activity.switchCameraButton.performClick();
        face(-500, -500, 200, 360);
        assertFalse("back camera's frame, front camera", Looping.until(() -> ShadowToast.shownToastCount() > 1, 2000));
        face(-200, -500, 500, 360);
        assertTrue(Looping.until(() -> ShadowToast.shownToastCount() == 2, 10000));
        // No screen was started at any point, so capture stayed on this activity.
        assertNull(app.peekNextStartedActivity());
    }

    @Test
    public void frontCameraUsesMirroredFrameAndCrop() throws Exception {
        start();
        activity.switchCameraButton.performClick();
        Bitmap crop = BitmapFactory.decodeFile(executed().getStringExtra("faceImage"));
        assertUpright(crop);
        // mirrored back as the preview shows it: the face reaches the left edge, the padding is on the right
        assertTrue(faceIn(crop, 0, 10));
        assertFalse(faceIn(crop, crop.getWidth() - 10, crop.getWidth()));
    }

    @Test
    public void switchCameraAndFlash() {
        start();
        ImageView flash = activity.flashButton;
        activity.switchCameraButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // On camera 1 the flash button is hidden and disabled; back on camera 0 both return.
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertFalse(flash.isEnabled());
        activity.switchCameraButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertTrue(flash.isEnabled());
        // CameraInterface does not expose its camera, so the field is read by reflection to check
        // its parameters.
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "camera");
        flash.performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());
        // The icon shows the next action: the off picture while the torch is on, the on picture
        // while it is off.
        assertEquals(R.drawable.shot_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals("off", camera.getParameters().getFlashMode());
        assertEquals(R.drawable.shot_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    /**
     * Inserts a PNG row into MediaStore and writes the face scene's bytes through it, returning
     * the row's URI.
     */
    private Uri mediaRow() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Media.MIME_TYPE, "image/png");
        values.put(Media.DISPLAY_NAME, "face.png");
        Uri uri = resolver.insert(Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Files.copy(new File(FACE).toPath(), out);
        }
        return uri;
    }

    private void pick(Uri uri, Bitmap thumbnail) throws Exception {
        activity.albumButton.performClick();
        Intent request = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // Replies to the captured request as a picker would, with the URI and, when given, a
        // "data" thumbnail extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri).putExtra("data", thumbnail));
        executed();
        assertTrue(Looping.until(() -> !activity.isProcessing, 2000));
    }

    @Test
    public void albumPictureGoesThroughFaceDetection() throws Exception {
        // With the plain scene the camera itself starts no screen, so each started ExecuteActivity
        // comes from a pick.
        System.setProperty("pandora.scene", "stubs/host/scene-plain.png");
        start();
        // MediaStore's path, decoded whole (480x640 fits 700x700)
        pick(mediaRow(), null);
        // no MediaStore row (the query gives null): the inline thumbnail
        pick(Uri.parse("content://picker/3"), BitmapFactory.decodeFile(FACE));
    }

    @Test
    public void albumButtonShowsLatestPhotoSampled() throws Exception {
        // The row is inserted before start so the activity finds it as the latest photo.
        mediaRow();
        System.setProperty("pandora.scene", "stubs/host/scene-plain.png");
        start();
        // 480x640 for 200x200: the smaller rounded ratio, 2
        assertTrue(Looping.until(() -> ((BitmapDrawable) activity.albumButton.getDrawable()).getBitmap().getWidth() == 240, 3000));
        assertEquals(320, ((BitmapDrawable) activity.albumButton.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void scaleBitmapFitsInside() {
        // The tighter side decides: 1400x700 into 700x700 scales by 700 / 1400 = 0.5, giving
        // 700x350; a 1000 square gives 700x700.
        Bitmap landscape = CameraActivity.scaleBitmap(Bitmap.createBitmap(1400, 700, Bitmap.Config.ARGB_8888), 700, 700);
        assertEquals(Arrays.asList(700, 350), Arrays.asList(landscape.getWidth(), landscape.getHeight()));
        Bitmap portrait = CameraActivity.scaleBitmap(Bitmap.createBitmap(700, 1400, Bitmap.Config.ARGB_8888), 700, 700);
        assertEquals(Arrays.asList(350, 700), Arrays.asList(portrait.getWidth(), portrait.getHeight()));
        Bitmap square = CameraActivity.scaleBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888), 700, 700);
        assertEquals(Arrays.asList(700, 700), Arrays.asList(square.getWidth(), square.getHeight()));
    }
}
