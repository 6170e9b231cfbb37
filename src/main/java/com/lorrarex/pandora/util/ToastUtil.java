/*
 * Shows short toasts through the application instance, so no activity is needed; null text is
 * silently ignored.
 */
package com.lorrarex.pandora.util;

import android.widget.Toast;

import com.lorrarex.pandora.PandoraApplication;

public class ToastUtil {

    public static void showToast(String text) {
        if (text != null) {
            Toast.makeText(PandoraApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
        }
    }

}
