// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.ShareCore: which platforms share without the edit
// page (all but Weibo, which is shared from the edit page).
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;

public class ShareCore {
	public static boolean isDirectShare(Platform platform) {
		return !SinaWeibo.NAME.equals(platform.getName());
	}
}
