// Stands in for ShareSDK's cn.sharesdk.framework.Platform: prints each share and reports its
// outcome to the listener at once (done when the image file exists or an image URL is set).
package cn.sharesdk.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class Platform {

    public static final int SHARE_IMAGE = 2;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * onCancel is never called here, unlike ShareSDK, which reports a share the user backs out of;
     * url, titleUrl, siteUrl and shareType are stored but never read.
     */
    public void share(ShareParams params) {
        String image = isEmpty(params.imageUrl) ? params.imagePath : params.imageUrl;
        System.out.println("ShareSDK " + name + ": title=" + params.title + ", text=" + params.text
                + ", image=" + image);
        if (listener == null) {
            return;
        }
        boolean hasImage = !isEmpty(params.imageUrl)
                || (!isEmpty(params.imagePath) && new File(params.imagePath).isFile());
        if (hasImage) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        } else {
            listener.onError(this, ACTION_SHARE, new FileNotFoundException("no image: " + image));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static class ShareParams {
        private String title;
        private String text;
        private String imagePath;
        private String imageUrl;
        private String url;
        private String titleUrl;
        private String siteUrl;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
