/*
 * Builds and creates the app's storage directories and hands a file to the media scanner. Each
 * directory getter returns an absolute path ending in a separator, making the folder first when it
 * is missing, so callers can append a file name directly.
 */
package com.lorrarex.pandora.manager;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.lorrarex.pandora.PandoraApplication;
import com.lorrarex.pandora.util.SdCardHelper;

import java.io.File;

public class DirManager {

  /**
   * Root of shared external storage plus "Pandora/", not an app-private location.
   */
  public static String getPandoraDir() {
    String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    String dir = sdCardDir + "Pandora" + File.separator;
    if (!SdCardHelper.isExistingDirectory(dir))
      new File(dir).mkdirs();
    return dir;
  }


  public static String getExceptionLogDir() {
    String dir;
    // When external storage is mounted, the log lives under the app-specific external files
    // directory, otherwise under internal storage; both end in log/exception/.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      dir = PandoraApplication.getInstance().getExternalFilesDir("")
          + File.separator + "log" + File.separator + "exception" + File.separator;
    else
      dir = PandoraApplication.getInstance().getFilesDir()
          + File.separator + "log" + File.separator + "exception" + File.separator;

    if (!SdCardHelper.isExistingDirectory(dir))
      new File(dir).mkdirs();

    return dir;
  }



  public static void scanMedia(Context context, String filePath){
    // Passes no MIME type, leaving the scanner to infer it, and ignores the completion result.
    MediaScannerConnection.scanFile(context, new String[] { filePath }, null,
        new MediaScannerConnection.OnScanCompletedListener() {
          @Override
          public void onScanCompleted(String path, Uri uri) {
          }
        });
  }
}
