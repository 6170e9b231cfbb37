// Stands in for android.media.FaceDetector's native detector, which Robolectric lacks: the
// "face" is the region of the bitmap that clearly differs from its background (the border colour).
package com.lorrarex.pandora.stub;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.FaceDetector;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(FaceDetector.class)
public class ShadowRegionFaceDetector {

    /** Sum of R, G, B differences above which a pixel is not background (far above JPEG noise). */
    private static final int THRESHOLD = 60;

    @RealObject
    private FaceDetector realDetector;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        Rect region = findRegion(bitmap);
        // Android's FaceDetector throws for a bitmap not in RGB_565, not of the constructor's
        // size, or a faces array shorter than maxFaces; this stub accepts any and fills one slot
        // at most.
        if (region == null || faces.length == 0) {
            return 0;
        }
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                ClassParameter.from(FaceDetector.class, realDetector));
        // The confidence is fixed here, where the real detector reports its own.
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", region.exactCenterX());
        ReflectionHelpers.setField(face, "mMidPointY", region.exactCenterY());
        ReflectionHelpers.setField(face, "mEyesDist", region.width() / 2f);
        faces[0] = face;
        return 1;
    }

    /**
     * The bounding box of the pixels that differ from the background, or null when there is none
     * at least a tenth of the bitmap's smaller side (at least 8 pixels) on each side.
     */
    public static Rect findRegion(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w < 3 || h < 3) {
            return null;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int background = borderColour(pixels, w, h);
        int[] rowCounts = new int[h];
        int[] columnCounts = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (distance(pixels[y * w + x], background) > THRESHOLD) {
                    rowCounts[y]++;
                    columnCounts[x]++;
                }
            }
        }
        // Rows and columns with only a stray pixel or two are noise, not the region.
        int minCount = Math.max(2, Math.min(w, h) / 100);
        int left = first(columnCounts, minCount);
        int top = first(rowCounts, minCount);
        if (left < 0 || top < 0) {
            return null;
        }
        int right = last(columnCounts, minCount) + 1;
        int bottom = last(rowCounts, minCount) + 1;
        Rect region = new Rect(left, top, right, bottom);
        int minSize = Math.max(8, Math.min(w, h) / 10);
        return region.width() >= minSize && region.height() >= minSize ? region : null;
    }

    /** The per-channel median of the border pixels. */
    private static int borderColour(int[] pixels, int w, int h) {
        int[] border = new int[2 * w + 2 * (h - 2)];
        int n = 0;
        for (int x = 0; x < w; x++) {
            border[n++] = pixels[x];
            border[n++] = pixels[(h - 1) * w + x];
        }
        for (int y = 1; y < h - 1; y++) {
            border[n++] = pixels[y * w];
            border[n++] = pixels[y * w + w - 1];
        }
        int colour = 0xff000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int[] channel = new int[n];
            for (int i = 0; i < n; i++) {
                channel[i] = (border[i] >> shift) & 0xff;
            }
            Arrays.sort(channel);
            colour |= channel[n / 2] << shift;
        }
        return colour;
    }

    private static int distance(int a, int b) {
        int sum = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            sum += Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
        }
        return sum;
    }

    private static int first(int[] counts, int minCount) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= minCount) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int minCount) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= minCount) {
                return i;
            }
        }
        return -1;
    }
}
