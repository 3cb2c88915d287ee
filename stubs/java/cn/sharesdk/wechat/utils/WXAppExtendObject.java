// Stand-in for the WeChat app-data payload ShareSDK hands on (cn.sharesdk.wechat.utils.WXAppExtendObject).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;
}
