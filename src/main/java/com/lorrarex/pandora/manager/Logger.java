/*
 * Static logging facade: every public method turns its tag and message into strings and forwards
 * them with an Android log level to one private write method, with the peer flag false and the
 * local flag true.
 */
package com.lorrarex.pandora.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Logger {
  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd_HH:mm:ss");

  private static HashMap<String, File> fileMap = null;

  /**
   * String.valueOf lets any object, including null, serve as tag or message; null becomes "null".
   */
  public static void debug(Object tag, Object msg) {
    write(String.valueOf(tag), String.valueOf(msg), Log.DEBUG, false, true);
  }


  public static void info(Object tag, Object msg) {
    write(String.valueOf(tag), String.valueOf(msg), Log.INFO, false, true);
  }


  public static void errorWithTrace(String tag, Throwable e) {
    write(String.valueOf(tag), Log.getStackTraceString(e), Log.ERROR, false, true);
  }


  public static void error(String tag, String msg) {
    write(String.valueOf(tag), msg, Log.ERROR, false, true);
  }


  // log output is disabled
  private static void write(String tag, String lastLog, int level, boolean isPeerSide, boolean isLocalLog) {
  }
}
