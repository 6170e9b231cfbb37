/*
 * Builds a vertical panel of three labelled sliders and turns their progress into hue, saturation
 * and luminance fields; handleImage combines those fields into one colour matrix and draws the
 * source through it into a new bitmap. Callers reach the sliders through getSeekBars and tell them
 * apart by tag. They must pass each new progress to the matching setter before calling
 * handleImage, which reads only the stored fields.
 */
package com.lorrarex.pandora.imagehandle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Three tagged sliders (0 hue, 1 saturation, 2 luminance) and the colour matrix they build.
 * Each slider runs 0..255 with 127 as "unchanged".
 */
public class ImageHandler {

    private static final int MIDDLE_VALUE = 127;
    private static final int MAX_VALUE = 255;
    private static final String[] LABELS = {"色相", "饱和度", "亮度"};

    private final LinearLayout toneView;
    private final ArrayList<SeekBar> seekBars = new ArrayList<SeekBar>();
    private float hue = 0f;
    private float saturation = 1f;
    private float lum = 1f;

    public ImageHandler(Context context) {
        toneView = new LinearLayout(context);
        toneView.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < LABELS.length; i++) {
            LinearLayout row = new LinearLayout(context);
            TextView label = new TextView(context);
            label.setText(LABELS[i]);
            label.setTextColor(Color.DKGRAY);
            SeekBar seekBar = new SeekBar(context);
            seekBar.setMax(MAX_VALUE);
            seekBar.setProgress(MIDDLE_VALUE);
            // The tag is the slider's index into LABELS, so a listener can map any slider back to
            // its quantity.
            seekBar.setTag(i);
            row.addView(label);
            // Zero width with weight 1 gives the slider all the row width the label leaves.
            row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            toneView.addView(row);
            seekBars.add(seekBar);
        }
    }

    public LinearLayout getToneView() {
        return toneView;
    }

    public ArrayList<SeekBar> getSeekBars() {
        return seekBars;
    }

    public SeekBar getDefaultSeekBar() {
        return seekBars.get(0);
    }

    /**
     * -180..180 degrees around the middle value.
     */
    public void setHue(int progress) {
        // Example: progress 200 gives (200 - 127) * 180 / 127, about 103.5 degrees; 127 gives 0.
        hue = (progress - MIDDLE_VALUE) * 180f / MIDDLE_VALUE;
    }

    public void setSaturation(int progress) {
        // 127 gives 1 (unchanged), 0 gives 0 (fully grey), 255 about 2.01.
        saturation = progress * 1f / MIDDLE_VALUE;
    }

    public void setLum(int progress) {
        lum = progress * 1f / MIDDLE_VALUE;
    }

    /**
     * A new bitmap with hue, saturation and luminance all applied; the source is left as it is.
     */
    public Bitmap handleImage(Bitmap bitmap, int adjusterType) {
        ColorMatrix hueMatrix = new ColorMatrix();
        // setRotate resets the matrix first; the same angle is then applied about the other two
        // colour axes in turn.
        hueMatrix.setRotate(0, hue);
        hueMatrix.postConcat(rotation(1));
        hueMatrix.postConcat(rotation(2));
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.setSaturation(saturation);
        ColorMatrix lumMatrix = new ColorMatrix();
        // Alpha is scaled by 1, so transparency is untouched.
        lumMatrix.setScale(lum, lum, lum, 1);

        ColorMatrix matrix = new ColorMatrix();
        // postConcat applies its argument after what is already there, so colours go through hue,
        // then saturation, then luminance.
        matrix.postConcat(hueMatrix);
        matrix.postConcat(saturationMatrix);
        matrix.postConcat(lumMatrix);

        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    private ColorMatrix rotation(int axis) {
        ColorMatrix rotation = new ColorMatrix();
        rotation.setRotate(axis, hue);
        return rotation;
    }
}
