package com.jalvebex.chushou.api;

import com.http.async.RequestParams;
import com.jalvebex.chushou.util.HttpUtils;

/**
 * 服务器地址(由ChuShouApi.loadServerConfig按chushoulu.kas设置)与请求签名
 */
public class RequestSigner {
	public static String apiBaseUrl = "http://api.live-host.example/jellyfish-server/";
	public static String videoBaseUrl = "http://api.live-host.example";
	public static String chatBaseUrl = "http://chat.live-host.example/jellyfish-chatroom/";
	public static String baseUrl = "http://api.live-host.example/";
	public static String domainUrl = "http://api.live-host.example/";

	/** 与HttpUtils.sign同一签名方式: 参数按名排序后连同密钥取MD5 */
	public static String sign(RequestParams params) {
		return HttpUtils.sign(params.toString());
	}
}
