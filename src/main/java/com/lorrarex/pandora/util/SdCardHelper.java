/*
 * Returns true only for a non-null path that exists and is a directory; anything else gives false.
 */
package com.lorrarex.pandora.util;

import java.io.File;

public class SdCardHelper {

	public static boolean isExistingDirectory(String path) {
		boolean result = false;
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				result = true;
			}
		}
		return result;
	}
	
}
