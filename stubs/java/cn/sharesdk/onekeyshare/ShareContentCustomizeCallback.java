// Stand-in for OnekeyShare's cn.sharesdk.onekeyshare.ShareContentCustomizeCallback: lets the app change
// what is shared to the platform chosen.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
