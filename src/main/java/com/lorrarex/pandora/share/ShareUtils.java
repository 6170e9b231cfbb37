/*
 * Each public method shares an image to one social platform through ShareSDK and records a
 * "share_image" analytics event with MobclickAgent before sharing. Every method follows the same
 * order: log the event with a "type" tag naming the target, fill that platform's ShareParams,
 * fetch the Platform for the activity, attach the caller's listener, then call share. The Weibo
 * and both WeChat methods take (title, content, url, imagePath), while the QZone and QQ methods
 * put url first and add an imageUrl that, when non-empty, replaces the local image path.
 */
package com.lorrarex.pandora.share;

import android.app.Activity;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareUtils {

    /**
     * Only the text, image path and listener are used here; title and url are accepted but never
     * read.
     */
    public static void shareWeibo(Activity activity,
                                  String title,
                                  String content,
                                  String url,
                                  String imagePath,
                                  PlatformActionListener platformActionListener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        // The "type" value tells the platforms apart within the single "share_image" event. It is
        // logged before share runs, so it counts attempts whatever their outcome.
        paramsMap.put("type", "weibo");
        MobclickAgent.onEvent(activity, "share_image", paramsMap);
        SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
        shareParams.setText(content);
        shareParams.setImagePath(imagePath);
        // SHARE_IMAGE makes the image the main content. Here only the text is sent alongside it.
        shareParams.setShareType(Platform.SHARE_IMAGE);
        // The listener is attached before share so it is already set on the platform when the
        // share is carried out.
        Platform weibo = ShareSDK.getPlatform(activity, SinaWeibo.NAME);
        weibo.setPlatformActionListener(platformActionListener);
        weibo.share(shareParams);
    }

    /**
     * Unlike Weibo, the title is sent here; the url argument is never read.
     */
    public static void shareWechat(Activity activity,
                                   String title,
                                   String content,
                                   String url,
                                   String imagePath,
                                   PlatformActionListener platformActionListener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "wechat");
        MobclickAgent.onEvent(activity, "share_image", paramsMap);
        Wechat.ShareParams shareParams = new Wechat.ShareParams();
        shareParams.setTitle(title);
        shareParams.setText(content);
        shareParams.setImagePath(imagePath);
        shareParams.setShareType(Platform.SHARE_IMAGE);
        Platform weChat = ShareSDK.getPlatform(activity, Wechat.NAME);
        weChat.setPlatformActionListener(platformActionListener);
        weChat.share(shareParams);
    }

    /**
     * Identical to shareWechat except for the analytics tag and the WechatMoments platform.
     */
    public static void shareWechatMoments(Activity activity,
                                          String title,
                                          String content,
                                          String url,
                                          String imagePath,
                                          PlatformActionListener platformActionListener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "moments");
        MobclickAgent.onEvent(activity, "share_image", paramsMap);
        WechatMoments.ShareParams shareParams = new WechatMoments.ShareParams();
        shareParams.setTitle(title);
        shareParams.setText(content);
        shareParams.setImagePath(imagePath);
        shareParams.setShareType(Platform.SHARE_IMAGE);
        Platform momentsWechat = ShareSDK.getPlatform(activity, WechatMoments.NAME);
        momentsWechat.setPlatformActionListener(platformActionListener);
        momentsWechat.share(shareParams);
    }

    /**
     * Parameter order differs from the Weibo and WeChat methods, with url first, so callers must
     * not swap arguments between them.
     */
    public static void shareQZone(Activity activity,
                                  String url,
                                  String title,
                                  String content,
                                  String imagePath,
                                  String imageUrl,
                                  PlatformActionListener platformActionListener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "qzone");
        MobclickAgent.onEvent(activity, "share_image", paramsMap);
        QZone.ShareParams shareParams = new QZone.ShareParams();
        shareParams.setTitle(title);
        shareParams.setText(content);
        // TextUtils.isEmpty treats both null and "" as empty. With no imageUrl, the local file is
        // the image and url fills every link field. Otherwise the remote image address is used
        // both as the image and as every link, and url and imagePath are ignored. No share type is
        // set for QZone.
        if (TextUtils.isEmpty(imageUrl)) {
            shareParams.setImagePath(imagePath);
            shareParams.setUrl(url);
            shareParams.setTitleUrl(url);// 标题的超链接
            shareParams.setSiteUrl(url);
        } else {
            shareParams.setImageUrl(imageUrl);
            shareParams.setUrl(imageUrl);
            shareParams.setTitleUrl(imageUrl);
            shareParams.setSiteUrl(imageUrl);
        }

        Platform qzone = ShareSDK.getPlatform(activity, QZone.NAME);
        qzone.setPlatformActionListener(platformActionListener);
        qzone.share(shareParams);
    }

    public static void shareQq(Activity activity,
                               String url,
                               String title,
                               String content,
                               String imagePath,
                               String imageUrl,
                               PlatformActionListener platformActionListener) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "qq");
        MobclickAgent.onEvent(activity, "share_image", paramsMap);
        QQ.ShareParams shareParams = new QQ.ShareParams();
        // Only the title is sent as text; content and url are never read by this method.
        shareParams.setTitle(title);
        // With no imageUrl, only the local path is set and no link fields are filled. With an
        // imageUrl, that address becomes the image, the url and the site url.
        if (TextUtils.isEmpty(imageUrl)) {
            shareParams.setImagePath(imagePath);
        } else {
            shareParams.setImageUrl(imageUrl);
            shareParams.setUrl(imageUrl);
            shareParams.setSiteUrl(imageUrl);
        }
        shareParams.setShareType(Platform.SHARE_IMAGE);
        Platform qq = ShareSDK.getPlatform(activity, QQ.NAME);
        qq.setPlatformActionListener(platformActionListener);
        qq.share(shareParams);
    }

}
