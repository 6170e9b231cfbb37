package com.lorrarex.pandora.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The layer over the camera preview where faces would be marked.
 */
public class FaceView extends View {

    /**
     * Only the layout constructor exists, so this view is inflated, not built in code.
     */
    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
