/*
 * Shows a photo, fitted into a 230dp square under a template overlay, and lets the user tune hue,
 * saturation and lightness with seek bars and mirror it. The result can then be shared or saved.
 * Each edit re-renders editedBitmap from thumbnailBitmap, sets needsRedraw and clears
 * imageFilePath and shareImageUrl. The next share therefore snapshots layoutImage again and writes
 * it to a JPEG in the background. performShare goes ahead only once that write has set shareReady.
 * The QZone path uploads the file first when no image URL is known, and saving writes a second,
 * timestamped JPEG to the gallery.
 */
package com.lorrarex.pandora.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.lorrarex.pandora.R;
import com.lorrarex.pandora.activity.fragment.ShareFragment;
import com.lorrarex.pandora.imagehandle.ImageHandler;
import com.lorrarex.pandora.imagehandle.PhotoTemplateManager;
import com.lorrarex.pandora.manager.DirManager;
import com.lorrarex.pandora.manager.Logger;
import com.lorrarex.pandora.net.DataClient;
import com.lorrarex.pandora.share.ShareUtils;
import com.lorrarex.pandora.util.DeviceHelper;
import com.lorrarex.pandora.view.BrowseView;
import com.lorrarex.pandora.view.SharePopwindow;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class EditPhotoActivity extends BaseActivity implements
        SeekBar.OnSeekBarChangeListener {
    RelativeLayout layoutImage;
    LinearLayout layoutShare;
    TextView textviewShare;
    TextView textviewConvert;
    ImageView imageviewShare;
    ImageView imageviewCancel;
    private ImageHandler imageHandler;
    /**
     * Path of the JPEG written for sharing. Null or empty means the current edit has not been
     * written yet, which makes prepareShare start a new write.
     */
    String imageFilePath = "";
    /**
     * Set only by ImageHandleTask: false while the share image is being written, then the result
     * of the write.
     */
    private boolean shareReady = false;
    /**
     * Remote address of the uploaded image, used by the Weibo, QQ and QZone shares. Every edit
     * clears it so that a stale upload is not reused.
     */
    String shareImageUrl = "";
    BrowseView browseView;
    /**
     * Scaled base image that every seek bar adjustment starts from, so adjustments do not compound
     * on each other.
     */
    private Bitmap thumbnailBitmap;
    private Bitmap editedBitmap;
    private ImageView templateImageView;// 模板层
    private int templateResId;
    private String imagePath;
    private ShareFragment shareFragment;
    private SharePopwindow sharePopwindow;
    /**
     * Snapshot of layoutImage (photo plus template), which is the bitmap both background tasks
     * compress to JPEG.
     */
    private Bitmap drawingCacheBitmap;
    private boolean needsRedraw = true;
    /**
     * Last snapshot sent to the gallery, compared in performShare to skip saving the same image
     * twice.
     */
    private Bitmap savedBitmap;
    private Matrix matrix = new Matrix();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        // Injection must come first because initImageViews and bindListeners use the injected
        // views. loadIntentData must precede initImageViews, which reads imagePath and
        // templateResId.
        ButterKnife.inject(this);
        loadIntentData();
        initImageViews();
        bindListeners();
    }

    private void bindListeners() {
        imageviewCancel.setOnClickListener(this::onCancelClicked);
        textviewShare.setOnClickListener(this::onShareClicked);
        imageviewShare.setOnClickListener(this::onShareIconClicked);
        textviewConvert.setOnClickListener(this::onFlipClicked);
        // apply the initial adjustment to the preview
        imageHandler.getDefaultSeekBar().setProgress(101);
        // Rendering through the default bar's adjuster makes the first preview match that bar's
        // position, and it also resets the share state the way a user change would.
        onProgressChanged(imageHandler.getDefaultSeekBar(), imageHandler.getDefaultSeekBar().getProgress(), true);
    }

    final void onCancelClicked(View clickedView) {
        finish();
    }

    /**
     * 点击分享按钮
     */
    final void onShareClicked(View clickedView) {
        prepareShare();
    }

    private void onShareIconClicked(View clickedView) {
        prepareShare();
    }

    private void onFlipClicked(final View clickedView) {
        MobclickAgent.onEvent(this, "click_flipbutton");
        // Both bitmaps are mirrored so that later seek bar changes, which re-render from
        // thumbnailBitmap, keep the flip.
        editedBitmap = mirrorBitmap(editedBitmap);
        thumbnailBitmap = mirrorBitmap(thumbnailBitmap);
        browseView.setImageBitmap(editedBitmap);
        needsRedraw = true;
        // Clearing the path and address forces a fresh write and upload for the flipped image.
        imageFilePath = null;
        shareImageUrl = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideLoading();
    }


    private void prepareShare() {
        // Turning the cache off and on discards the old snapshot so buildDrawingCache captures the
        // current composite; it is only rebuilt after an edit.
        if (needsRedraw) {
            layoutImage.setDrawingCacheEnabled(false);
            layoutImage.setDrawingCacheEnabled(true);
            layoutImage.buildDrawingCache();
            drawingCacheBitmap = layoutImage.getDrawingCache();
            needsRedraw = false;
        }
        // isEmpty covers both the initial empty string and the null that edits set.
        if (TextUtils.isEmpty(imageFilePath))
            new ImageHandleTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The popup appears without waiting for the task, so a choice made before the write
        // finishes meets shareReady false and shows the failure toast.
        initShareView();
    }

    private void initShareView() {
        if (sharePopwindow == null) {
            sharePopwindow = new SharePopwindow(this);
            sharePopwindow.setOnShareClickListener(this::onShareOptionSelected);
        }
        sharePopwindow.show(imageviewShare);
    }

    private void onShareOptionSelected(int shareType) {
        performShare(shareType);
    }


    /**
     * Each outcome of a platform share hides the loading indicator that performShare showed.
     */
    PlatformActionListener shareListener = new PlatformActionListener() {

        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            hideLoading();
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            hideLoading();
        }

        @Override
        public void onCancel(Platform platform, int i) {
            hideLoading();
        }
    };


    /**
     * index selects the target: 0 WeChat, 1 WeChat Moments, 2 Weibo, 3 QQ, 4 QZone, 5 save to
     * gallery.
     */
    private void performShare(int index) {
        if (!shareReady) {
            showToast("分享失败");
            return;
        }
        showLoading();
        switch (index) {
            case 0:
                ShareUtils.shareWechat(this, "杀马特相机", "杀马特相机", "", imageFilePath, shareListener);
                break;
            case 1:
                ShareUtils.shareWechatMoments(this, "杀马特相机", "杀马特相机", "", imageFilePath, shareListener);
                break;
            case 2:
                ShareUtils.shareWeibo(this, "杀马特相机", "杀马特相机", shareImageUrl, imageFilePath, shareListener);
                break;
            case 3:
                ShareUtils.shareQq(this, "http://www.photo-app.example", "杀马特相机", "杀马特相机", imageFilePath, shareImageUrl, shareListener);

                break;
            case 4:
                // QZone is given the remote address, so with none yet the file is uploaded first
                // and shared from the callback.
                if (TextUtils.isEmpty(shareImageUrl)) {
                    uploadAndShare();
                    break;
                }
                ShareUtils.shareQZone(this, "http://www.photo-app.example", "杀马特相机", "杀马特相机", imageFilePath, shareImageUrl, shareListener);

                break;
            case 5:
                // The same snapshot object was already saved, so only the loading shown above is
                // undone.
                if (savedBitmap != null && savedBitmap.equals(drawingCacheBitmap)) {
                    showToast("该图片已保存");
                    hideLoading();
                } else {
                    MobclickAgent.onEvent(this, "save_image");
                    savedBitmap = drawingCacheBitmap;
                    ImageDownloadTask task = new ImageDownloadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }

    /**
     * Uploads imageFilePath, then shares to QZone whether or not the upload succeeded.
     */
    private void uploadAndShare() {
        showLoading();
        DataClient.uploadImage(imageFilePath, new DataClient.UploadCallback<String>() {
            @Override
            public void onSuccess(String resultData) {
                hideLoading();
                // Keeping the address means a later QZone share of the same edit skips the upload,
                // until the next edit clears it.
                shareImageUrl = "http://cdn.photo-app.example/" + resultData;

                ShareUtils.shareQZone(EditPhotoActivity.this, "http://www.photo-app.example", "杀马特相机", "杀马特相机", imageFilePath, shareImageUrl, shareListener);
            }

            @Override
            public void onError(DataClient.UploadError error) {
                hideLoading();
                // On failure the share still runs with whatever shareImageUrl holds at that point.
                ShareUtils.shareQZone(EditPhotoActivity.this, "http://www.photo-app.example", "杀马特相机", "杀马特相机", imageFilePath, shareImageUrl, shareListener);

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    private void loadIntentData() {
        imagePath = getIntent().getStringExtra("path");
        templateResId = PhotoTemplateManager.getInstance().getTemplateResId();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the share fragment is attached, back removes it and consumes the key instead of
        // closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && shareFragment != null
                && shareFragment.isAdded()) {
            getFragmentManager().beginTransaction().remove(shareFragment)
                    .commit();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    private void initImageViews() {
        imageHandler = new ImageHandler(this);

        int maxWidth = DeviceHelper.dpToPx(this, 230.0F);
        int maxHeight = DeviceHelper.dpToPx(this, 230.0F);
        // Decodes the full file and fits it into a 230dp square; for example, a 2000x1000 photo
        // with 230dp as 460px becomes 460x230.
        thumbnailBitmap = scaleBitmap(BitmapFactory.decodeFile(imagePath),
                maxWidth, maxHeight);
        // A mutable RGB_565 copy is shown first, so thumbnailBitmap stays the unchanged source for
        // adjustments.
        editedBitmap = thumbnailBitmap.copy(Bitmap.Config.RGB_565, true);
        browseView = findViewById(R.id.img_view);
        templateImageView = findViewById(R.id.imageview_template);
        templateImageView.setImageResource(templateResId);
        browseView.setImageBitmap(editedBitmap);
        LinearLayout layout = findViewById(R.id.tone_view);
        layout.addView(imageHandler.getToneView());
        ArrayList<SeekBar> bars = imageHandler.getSeekBars();
        // This activity listens to every adjuster bar, and onProgressChanged tells them apart by
        // tag.
        for (int i = 0, size = bars.size(); i < size; i++)
            bars.get(i).setOnSeekBarChangeListener(this);
        browseView.setEditable(true);
        layoutImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches anywhere on the image area are forwarded to browseView. Returning true
                // consumes the down event, so the move and up events of the gesture keep arriving
                // here.
                browseView.onTouchEvent(event);
                return true;
            }
        });

        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) templateImageView.getLayoutParams();
        // The template is sized to a square as wide as the screen.
        relativeParams.width = DeviceHelper.getScreenWidth(this);
        relativeParams.height = DeviceHelper.getScreenWidth(this);
        templateImageView.setLayoutParams(relativeParams);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Every bar must carry an Integer tag (0 hue, 1 saturation, 2 lightness); a missing tag
        // fails on unboxing.
        int adjusterType = (Integer) seekBar.getTag();
        switch (adjusterType) {
            case 0:
                imageHandler.setHue(progress);
                break;
            case 1:
                imageHandler.setSaturation(progress);
                break;
            case 2:
                imageHandler.setLum(progress);
                break;
        }
        needsRedraw = true;
        imageFilePath = null;
        shareImageUrl = null;
        // Re-renders from the untouched thumbnail rather than from editedBitmap, so moving a bar
        // back restores the earlier look.
        editedBitmap = imageHandler.handleImage(thumbnailBitmap, adjusterType);
        browseView.setImageBitmap(editedBitmap);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Scales to fit inside newWidthP by newHeightP while keeping the aspect ratio. Example:
     * 1000x500 into 460x460 gives ratios 2.17 and 1.09, so width becomes 460 and height 230. A
     * square source is fitted like a portrait one. Zero width or height returns null, and on an
     * exception the original bitmap is returned.
     */
    protected static Bitmap scaleBitmap(Bitmap bitmap, int newWidthP,
                                        int newHeightP) {
        Bitmap bmp = bitmap;
        // With both bounds zero or negative, the input bitmap is returned as is.
        if (newWidthP > 0 || newHeightP > 0) {
            try {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (w != 0 && h != 0) {
                    int newWidth = 0;
                    int newHeight = 0;
                    float widthRatio = (float) w / (float) newWidthP;
                    float heightRatio = (float) h / (float) newHeightP;
                    if (w > h) {
                        if (heightRatio > widthRatio) {
                            newHeight = newHeightP;
                            newWidth = (int) (w * ((double) newHeightP / (double) h));
                            // When the first fit overshoots the other bound it is fitted again to
                            // that bound; a bound of -1 skips this second fit.
                            if (newWidth > newWidthP && newWidthP != -1) {
                                newHeight = (int) ((double) newWidthP
                                        / (double) newWidth * newHeightP);
                                newWidth = newWidthP;
                            }
                        } else {
                            newWidth = newWidthP;
                            newHeight = (int) (h * ((double) newWidthP / (double) w));
                            if (newHeight > newHeightP && newHeightP != -1) {
                                newWidth = (int) ((double) newHeightP
                                        / (double) newHeight * newWidthP);
                                newHeight = newHeightP;
                            }
                        }
                    } else if (h >= w && widthRatio > heightRatio) {
                        newWidth = newWidthP;
                        newHeight = (int) (h * ((double) newWidthP / (double) w));
                        if (newHeight > newHeightP && newHeightP != -1) {
                            newWidth = (int) ((double) newHeightP
                                    / (double) newHeight * newWidthP);
                            newHeight = newHeightP;
                        }
                    } else if (h >= w && widthRatio <= heightRatio) {
                        newHeight = newHeightP;
                        newWidth = (int) (w * ((double) newHeightP / (double) h));
                        if (newWidth > newWidthP && newWidthP != -1) {
                            newHeight = (int) ((double) newWidthP
                                    / (double) newWidth * newHeightP);
                            newWidth = newWidthP;
                        }
                    } else {
                        newWidth = w;
                        newHeight = h;
                    }
                    bmp = Bitmap.createScaledBitmap(bitmap, newWidth,
                            newHeight, true);
                } else {
                    // A zero-sized source yields null instead of a scaled bitmap.
                    bmp = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    private Bitmap mirrorBitmap(Bitmap bitmap) {
        Bitmap reflectionImage = null; // 镜像图片

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The result is always a new ARGB_8888 bitmap of the same size, whatever the source
        // config, and the source is not changed.
        reflectionImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(reflectionImage);
        Matrix matrixF = new Matrix();
        matrixF.postScale(-1, 1);// 水平翻转
        // Scaling x by -1 mirrors left to right; createBitmap applies the matrix and returns the
        // flipped image at the same width and height.
        Bitmap bitmapF = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrixF, true);// 创建一个翻转对象
        canvas.drawBitmap(bitmapF,
                new Rect(0, 0, bitmapF.getWidth(), bitmapF.getHeight()),
                new Rect(0, 0, w, h), null);
        return reflectionImage;
    }


    /**
     * Writes the current snapshot to the share file off the main thread and reports success
     * through shareReady.
     */
    class ImageHandleTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the share as not ready for as long as the write is running.
            shareReady = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleSaveResult((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return saveShareImage(params);
        }

        protected void handleSaveResult(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            // Only a successful write lets performShare proceed.
            shareReady = result;
            if (result) {
            }
        }

        protected Boolean saveShareImage(Object... params) {
            try {
                // The file name is fixed, so each write overwrites the previous share image in the
                // app's external pictures folder. The path is set before writing.
                imageFilePath = EditPhotoActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + File.separator + "editimage.jpg";
                FileOutputStream fos = new FileOutputStream(imageFilePath);
                // Quality 100 keeps the shared JPEG at maximum quality.
                drawingCacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Saves the current snapshot as a new JPEG for the gallery and toasts the outcome.
     */
    class ImageDownloadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected void onPostExecute(Object result) {
            showDownloadResult((Boolean) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return saveToGallery(params);
        }

        protected void showDownloadResult(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            if (result)
                showToast("保存成功");
            else
                showToast("保存失败");
        }

        protected Boolean saveToGallery(Object... params) {
            try {
                // The current time in milliseconds makes each saved file name distinct, so earlier
                // saves are kept.
                String dir = DirManager.getPandoraDir()
                        + System.currentTimeMillis() + ".jpg";
                FileOutputStream fos = new FileOutputStream(dir);
                drawingCacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // The media scan makes the new file visible to gallery apps.
                DirManager.scanMedia(EditPhotoActivity.this, dir);
                return true;
            } catch (Exception e) {
                Logger.errorWithTrace("UI", e);
                return false;
            }
        }
    }

}
