/*
 * Handles uncaught exceptions on threads where it is installed. It logs the stack trace, writes it
 * to a timestamped file in the exception log directory, and then ends the process unless the error
 * is an OutOfMemoryError.
 */
package com.lorrarex.pandora.util;

import android.content.Context;
import android.util.Log;

import com.lorrarex.pandora.PandoraApplication;
import com.lorrarex.pandora.manager.DirManager;
import com.lorrarex.pandora.manager.Logger;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	private Context context;

	public MyCrashHandler(Context context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Logger.error("UI", "出异常了_" + Log.getStackTraceString(throwable));
		PrintStream printStream = null;
		try {
			// Any failure creating or writing the file is caught here, so the exit decision below
			// still runs.
			printStream = new PrintStream(createCrashFile());
			throwable.printStackTrace(printStream);
			printStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (printStream != null) {
				printStream.close();
			}
		}
		// For OutOfMemoryError, the handler only logs again and does not call exitApp.
		if (throwable instanceof OutOfMemoryError) {
			Logger.error("OutOfMemoryError", "OutOfMemoryError:" + Log.getStackTraceString(throwable));
		} else {
			exitApp();
		}

	}

	private static File createCrashFile() {
		// The resulting name has the form <time>_Version_<version>_crash.txt.
		SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH.mm.ss", Locale.getDefault());
		String timeName = format.format(new Date());
		String version = DeviceHelper.getAppVersionName(PandoraApplication.getInstance());
		String crashName = timeName + "_Version_" + version + "_crash.txt";
		// Plain concatenation, so the directory string must already end with a path separator.
		crashName = DirManager.getExceptionLogDir() + crashName;
		return new File(crashName);
	}

	private static void exitApp() {
		System.exit(0);
	}

}
