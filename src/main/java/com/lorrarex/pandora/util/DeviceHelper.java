/*
 * Holds static helpers for device facts: screen size in pixels (cached or read fresh), the app's
 * version name, connectivity checks and dp-to-pixel conversion. The two cached screen getters
 * share static fields, so whichever runs first fills both values.
 */
package com.lorrarex.pandora.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.lorrarex.pandora.manager.Logger;

public class DeviceHelper {

    /**
     * Zero means not yet measured. Once filled, these values are never recomputed, so they keep
     * the first measurement even if the display later changes.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int spareValue = 0;

    public static int getScreenWidth(Activity activity) {
        // The cache is filled only from the window's display metrics. getScreenSize below reads
        // resource metrics fresh on each call instead.
        if (screenWidth > 0) {
            return screenWidth;
        } else {
            DisplayMetrics metric = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            screenWidth = metric.widthPixels; // 屏幕宽度（像素）
            screenHeight = metric.heightPixels; // 屏幕高度（像素）
            return screenWidth;
        }
    }

    public static int getScreenHeight(Activity activity) {
        if (screenHeight > 0) {
            return screenHeight;
        } else {
            DisplayMetrics metric = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
            screenWidth = metric.widthPixels; // 屏幕宽度（像素）
            screenHeight = metric.heightPixels; // 屏幕高度（像素）
            return screenHeight;
        }
    }

    /**
     * 获取app版本名称
     *
     * @param context 上下文对象
     * @return app版本名称
     */
    public static String getAppVersionName(Context context) {
        PackageInfo info = null;
        try {
            // Any failure in the lookup is printed and leaves info null, which falls back to "1.0"
            // below.
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info == null ? "1.0" : info.versionName;
    }

    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                result = info.isConnected();
            }
        }
        Logger.debug("HTTP", "isWifiConnected result:" + result);
        return result;
    }

    /**
     * Despite its name, this checks the active network of any transport, so a connected Wi-Fi
     * network also makes it return true.
     */
    public static boolean isMobileNetworkConnected(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            if (info != null) {
                result = info.isConnected();
            }
        }
        Logger.debug("HTTP", "isMobileNetworkConnected result:" + result);
        return result;
    }

    /**
     * A null context gives false. The Wi-Fi check runs only when the active-network check found
     * nothing connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        if (context != null) {
            if (isMobileNetworkConnected(context)) {
                result = true;
            } else if (isWifiConnected(context)) {
                result = true;
            }
        }
        return result;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * scale + 0.5f);
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Point(width, height);
    }

    public static float getScreenRatio(Context context) {
        Point size = getScreenSize(context);
        // Height over width, as a float to avoid integer division: 1080 x 1920 gives 1920 / 1080.0
        // ≈ 1.78.
        return size.y / (float) size.x;
    }

}
