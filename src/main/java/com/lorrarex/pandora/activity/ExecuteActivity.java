/*
 * Renames the "faceImage" extra to the editor's "path" extra, opens the editor, then finishes so
 * this screen is not left on the back stack.
 */
package com.lorrarex.pandora.activity;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the detected face picture on to the editor.
 */
public class ExecuteActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, EditPhotoActivity.class);
        intent.putExtra("path", getIntent().getStringExtra("faceImage"));
        startActivity(intent);
        finish();
    }
}
