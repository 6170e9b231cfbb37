// Stands in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out the five platforms by name.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    /**
     * Only these five names are known here; any other, even one ShareSDK supports, gives null.
     */
    public static Platform getPlatform(Context context, String name) {
        switch (name) {
            case SinaWeibo.NAME:
                return new SinaWeibo();
            case Wechat.NAME:
                return new Wechat();
            case WechatMoments.NAME:
                return new WechatMoments();
            case QQ.NAME:
                return new QQ();
            case QZone.NAME:
                return new QZone();
            default:
                return null;
        }
    }
}
