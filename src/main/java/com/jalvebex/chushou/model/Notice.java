/*
 * Parses a notice from JSON text into its id, title, content, creation time, icon and url.
 */
package com.jalvebex.chushou.model;

import com.jalvebex.chushou.util.Logger;

import org.json.JSONObject;

/**
 * 通知消息
 */
public class Notice {
	public int id;/**<id*/
	public String title;/**<标题*/
	public String content;/**<内容*/
	public long createdTime;/**<创建时间*/
	public String icon;//通知icon
	public String url;//跳转链接
	public Notice(String plainString) {
		// Keys are read in order and errors are only logged. A missing "icon" keeps the first four
		// fields and leaves icon and url null.
		try {
			JSONObject innerObj = new JSONObject(plainString);
			id = innerObj.getInt("id");
			title = innerObj.getString("title");
			content = innerObj.getString("content");
			createdTime = innerObj.getLong("createdTime");
			icon = innerObj.getString("icon");
			url = innerObj.getString("url");
		} catch (Exception e) {
			Logger.debug("", "parser json exception == " + e);
		}
	}
	/**
	 * plainObj must be non-null. It is serialized to text and then parsed again.
	 */
	public Notice(JSONObject plainObj) {
		this(plainObj.toString());
	}
}
