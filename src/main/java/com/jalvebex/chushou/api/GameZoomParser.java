package com.jalvebex.chushou.api;

import com.jalvebex.chushou.model.Result;

import org.json.JSONObject;

/**
 * 游戏视频(gamezone)接口解析
 */
public class GameZoomParser {
	/** 发送视频评论的结果 */
	public static Result parseSendResult(JSONObject json) {
		Result result = new Result();
		result.code = json.optInt("code", -1);
		result.message = json.optString("message");
		result.payload = json.optJSONObject("data");
		return result;
	}
}
