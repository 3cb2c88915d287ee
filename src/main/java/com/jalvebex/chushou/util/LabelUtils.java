/*
 * Maps raw recording and sharing values to fixed display labels: orientation, bitrate, a minute
 * bucket for a duration, and the ShareSDK platform.
 */
package com.jalvebex.chushou.util;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class LabelUtils {

    public static String getOrientationName(int orientation) {
        // Only 0 gets the first label; any other value gets the second.
        return orientation == 0 ? "横屏" : "竖屏";
    }

    public static String getQualityName(int bitrate) {
        // Matches only exactly 2000000, 1000000 or 500000; any other bitrate returns "unKnown".
        return bitrate == 2000000 ? "超清" : (bitrate == 1000000 ? "高清" : (bitrate == 500000 ? "标清" : "unKnown"));
    }

    public static String getDurationRange(long millis) {
        int[] durationGroups = {5, 10, 20, 30, 40, 50, 60};
        int minutes = (int) (millis / 1000 / 60);
        int startMinute = 0;
        for (int durationBound : durationGroups) {
            // Buckets are checked in order with inclusive bounds, so 10 minutes gives "5 ~ 10",
            // not "10 ~ 20", and 7 minutes also gives "5 ~ 10". Minutes are truncated, so 59
            // seconds counts as 0.
            if (minutes <= durationBound && minutes >= startMinute) {
                return startMinute + " ~ " + durationBound;
            }
            startMinute = durationBound;
        }
        // More than 60 minutes, and also negative millis, fall through to "> 60".
        return "> " + durationGroups[durationGroups.length - 1];
    }

    /**
     * 获取当前平台的名称
     */
    public static String getPlatformName(Platform p) {
        // A null platform gets its own fixed label instead of a platform name.
        if (p == null) {
            return "拷贝";
        }
        return p.getName().equals(SinaWeibo.NAME) ? "微博" : (p.getName().equals(Wechat.NAME) ? "微信好友" : (p.getName().equals(QZone.NAME) ? "QQ空间" : (p.getName().equals(WechatMoments.NAME) ? "微信朋友圈" : (p.getName().equals(QQ.NAME) ? "QQ" : "unKnown"))));
    }


}
