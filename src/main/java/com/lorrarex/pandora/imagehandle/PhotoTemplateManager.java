package com.lorrarex.pandora.imagehandle;

import com.lorrarex.pandora.R;

/**
 * The template overlay laid over the photo in the editor.
 */
public class PhotoTemplateManager {

    private static PhotoTemplateManager instance;

    public static synchronized PhotoTemplateManager getInstance() {
        if (instance == null) {
            instance = new PhotoTemplateManager();
        }
        return instance;
    }

    /**
     * Always the same drawable; the singleton holds no state.
     */
    public int getTemplateResId() {
        return R.drawable.template;
    }
}
