package com.lorrarex.pandora.util;

import android.graphics.Matrix;

public class Util {

	public static void configureMatrix(Matrix matrix,
									   boolean mirror,
									   int camOrientation,
									   int previewWidth,
									   int previewHeight) {
		// Order matters: mirror first, then rotate by the camera orientation, then scale the
		// 2000-unit driver range to the preview size.
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(camOrientation);
		// Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
		// UI coordinates range from (0, 0) to (width, height).
		matrix.postScale(
				(float) previewWidth / 2000,
				(float) previewHeight / 2000);
		// Shifts the centred range to the top-left origin, e.g. a 1000-wide preview maps driver x
		// = -1000 to 0 and x = 1000 to 1000.
		matrix.postTranslate((float) previewWidth / 2, (float) previewHeight / 2);
	}

}
