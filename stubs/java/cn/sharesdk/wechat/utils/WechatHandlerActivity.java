// Stand-in for ShareSDK's WeChat entry screen (cn.sharesdk.wechat.utils.WechatHandlerActivity): reads a
// request the WeChat app would send in the intent (command 3 "get message", 4 "show message", with
// app data extInfo), hands it to the subclass and closes.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			WXMediaMessage msg = new WXMediaMessage();
			if (extras.containsKey("_wxappextendobject_extInfo")) {
				WXAppExtendObject obj = new WXAppExtendObject();
				obj.extInfo = extras.getString("_wxappextendobject_extInfo");
				msg.mediaObject = obj;
			}
			int command = extras.getInt("_wxapi_command_type");
			if (command == 3) {
				onGetMessageFromWXReq(msg);
			} else if (command == 4) {
				onShowMessageFromWXReq(msg);
			}
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
