package com.jalvebex.chushou.api;

import com.jalvebex.chushou.model.CategoryList;
import com.jalvebex.chushou.model.Comment2;
import com.jalvebex.chushou.model.Result;

import org.json.JSONArray;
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

	/** 视频评论列表: data.items[] -> CategoryList(Comment2) */
	public static Result parseComments(JSONObject json) {
		Result result = new Result();
		result.code = json.optInt("code", -1);
		result.message = json.optString("message");
		JSONObject data = json.optJSONObject("data");
		if (result.code == 0 && data != null) {
			CategoryList list = new CategoryList();
			JSONArray items = data.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				Comment2 comment = new Comment2();
				comment.id = item.optString("id");
				comment.content = item.optString("content");
				comment.time = item.optLong("createdTime");
				JSONObject creator = item.optJSONObject("creator");
				if (creator != null) {
					comment.nickname = creator.optString("nickname");
					comment.avatarUrl = creator.optString("avatar");
					comment.gender = creator.optString("gender");
				}
				JSONObject replyUser = item.optJSONObject("replyUser");
				if (replyUser != null) {
					comment.replyTo = new Comment2();
					comment.replyTo.nickname = replyUser.optString("nickname");
				}
				list.entries.add(comment);
			}
			result.payload = list;
		}
		return result;
	}
}
