package com.lorrarex.pandora.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorrarex.pandora.manager.DirManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {

    @Test
    public void installedHandlerWritesCrashFileAndKeepsRunningOnOutOfMemory() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof MyCrashHandler);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(DirManager.getExceptionLogDir());
        for (File old : dir.listFiles()) {
            old.delete();
        }
        handler.uncaughtException(Thread.currentThread(), new OutOfMemoryError("heap gone"));
        File[] logs = dir.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName()
                .matches("\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_Version_1\\.0_crash\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(log.startsWith("java.lang.OutOfMemoryError: heap gone"));
        assertTrue(log.contains("at " + getClass().getName() + ".installedHandler"));
    }
}
