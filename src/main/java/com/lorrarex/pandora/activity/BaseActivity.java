/*
 * Gives every screen one loading dialog, created on first use, and maps the start and finish of a
 * share onto showing and hiding it.
 */
package com.lorrarex.pandora.activity;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lorrarex.pandora.util.ToastUtil;

/**
 * Common base of the app's screens: a loading dialog, toasts and the share state.
 */
public class BaseActivity extends Activity {

    private ProgressDialog loadingDialog;

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
        }
        // Showing is skipped while the dialog is already visible, so repeated calls don't stack,
        // and while the activity finishes, when its window may be going away.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String text) {
        ToastUtil.showToast(text);
    }

    public void onShareStart() {
        showLoading();
    }

    public void onShareFinish() {
        hideLoading();
    }
}
