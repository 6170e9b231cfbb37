package com.lorrarex.pandora;

import android.app.Application;

import com.lorrarex.pandora.util.MyCrashHandler;

public class PandoraApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    private static PandoraApplication instance;

    public static PandoraApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every uncaught throwable is written to the crash log before the process ends.
        Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler(this));
    }
}
