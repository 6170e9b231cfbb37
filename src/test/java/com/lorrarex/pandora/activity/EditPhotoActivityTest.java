/*
 * Runs ExecuteActivity with a copy of the face scene, builds EditPhotoActivity from the intent it
 * starts, and checks preview sizing, sliders, flip, drag, template, cancel, fitting and the share
 * popup. System.out is captured during each test and restored afterwards, since share results are
 * asserted from printed "ShareSDK <name>:" lines with the image. Snapshot readiness is read from
 * the private shareReady field, and the QZone test runs local HTTPS stubs.
 */
package com.lorrarex.pandora.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.lorrarex.pandora.Looping;
import com.lorrarex.pandora.R;
import com.lorrarex.pandora.stub.BackendServer;
import com.lorrarex.pandora.util.DeviceHelper;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditPhotoActivityTest {
    /**
     * Receives everything printed once open swaps System.out; the stream autoflushes.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Application app;
    private File face;
    private File shot;
    private ActivityController<ExecuteActivity> exec;
    private EditPhotoActivity act;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        face = new File(app.getExternalFilesDir(null), "face.png");
        // REPLACE_EXISTING keeps the copy from failing if face.png is already there.
        Files.copy(Paths.get("stubs/host/scene-face.png"), face.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shot = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "editimage.jpg");
        // Only create() runs: ExecuteActivity starts the editor and finishes from onCreate.
        exec = Robolectric.buildActivity(ExecuteActivity.class,
                new Intent(app, ExecuteActivity.class).putExtra("faceImage", face.getPath())).create();
        // The editor is built from the intent ExecuteActivity queued, so its extras are exactly
        // the forwarded ones.
        act = Robolectric.buildActivity(EditPhotoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Swapped after setup, so output printed while the screens were built is not captured.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    @Test
    public void executeOpensEditorWithFace() {
        assertTrue(exec.get().isFinishing());
        assertEquals(EditPhotoActivity.class.getName(), act.getIntent().getComponent().getClassName());
        assertEquals(face.getPath(), act.getIntent().getStringExtra("path"));
    }

    @Test
    public void editorAdjustsFlipsDragsAndCancels() {
        int max = DeviceHelper.dpToPx(act, 230);
        // The preview bitmap is 230dp high and keeps the 480x640 aspect; at 230 px wide space, 480
        // * 230 / 640 = 172 after integer division.
        assertEquals(max, preview().getHeight());
        assertEquals(480 * max / 640, preview().getWidth());
        // Values away from 127, so each slider must visibly change the sample pixel (55, 107).
        int[] progress = {200, 220, 60};
        for (int tag = 0; tag < 3; tag++) {
            int before = preview().getPixel(55, 107);
            slider(tag).setProgress(progress[tag]);
            assertNotEquals("slider " + tag, before, preview().getPixel(55, 107));
        }
        Bitmap before = preview();
        act.findViewById(R.id.textview_convert).performClick();
        Bitmap after = preview();
        int w = after.getWidth();
        assertNotEquals(before.getPixel(55, 107), after.getPixel(55, 107));
        // Row 107 must be mirrored: pixel x after the flip equals pixel w - 1 - x before it.
        for (int x = 0; x < w; x++) {
            assertEquals(before.getPixel(w - 1 - x, 107), after.getPixel(x, 107));
        }
        View frame = act.findViewById(R.id.layout_image);
        // A drag from (5, 5) to (35, 25) on the frame should move the photo by (30, 20).
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 35, 25, 0));
        View photo = act.findViewById(R.id.img_view);
        assertEquals(30f, photo.getTranslationX(), 0f);
        assertEquals(20f, photo.getTranslationY(), 0f);
        assertNotNull(((ImageView) act.findViewById(R.id.imageview_template)).getDrawable());
        act.findViewById(R.id.imageview_cancel).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void squarePhotoIsFittedLikeOthers() {
        // The tighter side decides: 1000x1000 into 460x460 gives 460x460, into 230x460 gives
        // 230x230.
        Bitmap square = EditPhotoActivity.scaleBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888), 460, 460);
        assertEquals(460, square.getWidth());
        assertEquals(460, square.getHeight());
        Bitmap narrowBox = EditPhotoActivity.scaleBitmap(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888), 230, 460);
        assertEquals(230, narrowBox.getWidth());
        assertEquals(230, narrowBox.getHeight());
    }

    @Test
    public void shareWritesSnapshotAndEachOptionHidesLoading() throws Exception {
        PopupWindow popup = share(R.id.textview_share);
        assertTrue(popup.isShowing());
        // Choosing option 0 before the snapshot is ready is expected to toast the failure text.
        pick(0);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        awaitReady();
        // The snapshot covers the whole frame, so its width matches the frame's.
        assertEquals(act.findViewById(R.id.layout_image).getWidth(),
                BitmapFactory.decodeFile(shot.getPath()).getWidth());
        String[] names = {"Wechat", "WechatMoments", "SinaWeibo", "QQ"};
        for (int i = 0; i < names.length; i++) {
            out.reset();
            pick(i);
            String said = out.toString();
            // Each of options 0..3 must print its platform name and the local snapshot path, and
            // leave the loading dialog hidden.
            assertTrue(said, said.contains("ShareSDK " + names[i] + ":") && said.contains("image=" + shot));
            assertFalse(names[i], loading());
        }
    }

    @Test
    public void qzoneUploadsFirstAndSharesWithoutUrlOnFailure() throws Exception {
        share(R.id.textview_share);
        awaitReady();
        // With no stub server started yet, QZone still shares the local snapshot and keeps no
        // image URL.
        pick(4);
        assertTrue(Looping.until(() -> out.toString().contains("ShareSDK QZone"), 10000));
        assertTrue(out.toString().contains("image=" + shot));
        assertFalse(loading());
        assertTrue(TextUtils.isEmpty(act.shareImageUrl));

        AtomicBoolean asked = new AtomicBoolean();
        // This stub answers any path with a JSON body lacking data.
        HttpsServer noData = BackendServer.createHttps(BackendServer.API_PORT);
        noData.createContext("/", x -> {
            byte[] body = "{\"meta\":{}}".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
            asked.set(true);
        });
        noData.start();
        out.reset();
        try {
            pick(4);
            assertTrue(Looping.until(asked::get, 10000));
            // a token reply without data fails the upload: the image is shared without a URL
            assertTrue(Looping.until(() -> out.toString().contains("ShareSDK QZone"), 10000));
        } finally {
            // stop(0) shuts the stub down without waiting, even when an assertion failed.
            noData.stop(0);
        }
        assertTrue(out.toString().contains("image=" + shot));
        assertFalse(loading());

        // A full backend on port 80 accepts the upload, so this time the share carries a URL.
        BackendServer backend = BackendServer.start(80);
        out.reset();
        try {
            pick(4);
            assertTrue(Looping.until(() -> out.toString().contains("ShareSDK QZone"), 10000));
        } finally {
            backend.stop();
        }
        // The key is the URL with its CDN prefix removed; the uploaded file must exist under that
        // key in pandora.uploadDir.
        String key = act.shareImageUrl.replace("http://cdn.photo-app.example/", "");
        assertTrue(new File(System.getProperty("pandora.uploadDir"), key).isFile());
        assertTrue(out.toString().contains("image=http://cdn.photo-app.example/" + key));
        assertFalse(loading());
    }

    @Test
    public void saveWritesOnceUntilEdited() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pandora");
        share(R.id.imageview_share);
        awaitReady();
        pick(5);
        assertTrue(Looping.until(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The first save writes one file named by digits with .jpg into Pandora and hands it to
        // the media scanner.
        String[] saved = dir.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("\\d+\\.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, saved[0]).getPath()));
        pick(5);
        // A second save with no edit only toasts; after a slider change, saving again writes a
        // second file.
        assertEquals("该图片已保存", ShadowToast.getTextOfLatestToast());
        slider(2).setProgress(60);
        share(R.id.imageview_share);
        awaitReady();
        pick(5);
        assertTrue(Looping.until(() -> dir.list().length == 2, 10000));
    }

    private Bitmap preview() {
        return ((BitmapDrawable) ((ImageView) act.findViewById(R.id.img_view)).getDrawable()).getBitmap();
    }

    private SeekBar slider(int tag) {
        // setTag stored boxed Integers and findViewWithTag matches by equals, so the int tag finds
        // the slider.
        return act.getWindow().getDecorView().findViewWithTag(tag);
    }

    private PopupWindow share(int view) {
        act.findViewById(view).performClick();
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * The child index equals the SharePopwindow option index.
     */
    private void pick(int option) {
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(option).performClick();
    }

    private void awaitReady() throws InterruptedException {
        // Reads the activity's private shareReady flag by reflection on each poll.
        assertTrue(Looping.until(() -> ReflectionHelpers.<Boolean>getField(act, "shareReady"), 10000));
    }

    private boolean loading() {
        // The most recently created dialog, expected to be the share's loading dialog.
        return ShadowDialog.getLatestDialog().isShowing();
    }
}
