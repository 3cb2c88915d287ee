package com.jalvebex.chushou.view.span;

import java.util.ArrayList;

/** 聊天文字片段 */
public class ChatSegment {
	public String text = null;/**<文字*/

	/** 把聊天内容或昵称拆成片段; 纯文字为一段 */
	public static ArrayList<ChatSegment> parse(String str) {
		ArrayList<ChatSegment> segments = new ArrayList<ChatSegment>();
		if (str != null && str.length() > 0) {
			ChatSegment segment = new ChatSegment();
			segment.text = str;
			segments.add(segment);
		}
		return segments;
	}
}
