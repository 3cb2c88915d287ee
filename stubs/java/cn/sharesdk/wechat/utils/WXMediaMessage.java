// Stand-in for the WeChat message type ShareSDK hands on (cn.sharesdk.wechat.utils.WXMediaMessage).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	public Object mediaObject;
}
