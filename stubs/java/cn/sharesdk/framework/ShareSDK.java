// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: the five platforms the app names, no server.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static Platform[] platforms;

	public static void initSDK(Context context) {
		if (platforms == null) {
			Context app = context.getApplicationContext();
			platforms = new Platform[] {new SinaWeibo(app), new QQ(app), new QZone(app), new Wechat(app), new WechatMoments(app)};
		}
	}

	public static Platform[] getPlatformList() {
		return platforms;
	}

	public static Platform getPlatform(String name) {
		for (Platform p : platforms) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	public static void logDemoEvent(int type, Platform platform) {
		// statistics are not sent anywhere
	}
}
