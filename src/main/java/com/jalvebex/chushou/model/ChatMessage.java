/*
 * Builds one chat message from a JSON object by copying its top-level keys, the nested "user"
 * object and the optional "metaInfo" object into public fields. The content and nickname strings
 * are split into ChatSegment lists by ChatSegment.parse and then joined back into plain text.
 * ChatMessageGift is an inner class, so it can only be created through an enclosing ChatMessage,
 * as the JSON constructor does.
 */
package com.jalvebex.chushou.model;

import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.view.span.ChatSegment;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMessage {
	public static final String TAG = ChatMessage.class.getSimpleName();
	public static final String TYPE_THREE = String.valueOf(3);
	public static final String TYPE_FOUR = String.valueOf(4);

	public long id;
	public long roomId;
	public ArrayList<ChatSegment> contentSegments;
	public int type;
	public int recOnly;
	public long createdTime;
	public long uid;
	public ArrayList<ChatSegment> nicknameSegments;
	public String avatar;
	public ChatMessageGift gift;
	public String nicknameText;
	public String contentText;

	public ChatMessage() {
	}

	/**
	 * The opt lookups give 0 or an empty string for absent top-level keys. If "user" is absent,
	 * uid, nicknameSegments and avatar stay unset while the other fields are still read.
	 */
	public ChatMessage(JSONObject json) {
		// Any exception is only logged, so a failure part way keeps the fields already assigned
		// and leaves the rest at their defaults.
		try {
			id = json.optLong("id");
			roomId = json.optLong("roomId");
			contentSegments = ChatSegment.parse(json.optString("content"));
			type = json.optInt("type");
			recOnly = json.optInt("recOnly");
			createdTime = json.optLong("createdTime");
			JSONObject user = json.optJSONObject("user");
			if (user != null) {
				uid = user.optLong("uid");
				nicknameSegments = ChatSegment.parse(user.optString("nickname"));
				avatar = user.optString("avatar");
			}
			JSONObject metaInfo = json.optJSONObject("metaInfo");
			if (metaInfo != null) {
				gift = new ChatMessageGift(metaInfo);
			}
			// Each text field joins its segments' text in order: segments "hi" and "!" give "hi!".
			// A null list leaves that text null.
			StringBuffer sb = null;
			if (null != contentSegments) {
				sb = new StringBuffer();
				for (ChatSegment content : contentSegments) {
					sb.append(content.text);
				}
				contentText = sb.toString();
			}
			if (null != nicknameSegments) {
				sb = new StringBuffer();
				for (ChatSegment nickname : nicknameSegments) {
					sb.append(nickname.text);
				}
				this.nicknameText = sb.toString();
			}
		} catch (Exception e) {
			Logger.error(TAG, "user info == " + e);
		}
	}

	public class ChatMessageGift {
		public int flag;
		public int giftId;
		public String giftName;
		public String giftIcon;
		public int giftPoint;
		public int barrageStyle;
		public int count;
		public int totalCount;
		/** 1 = a broadcast gift, shown in the gift bar. */
		public int sendType;

		/**
		 * Reads barrageStyle, count and sendType from the passed object, and the id, name, icon
		 * and point from its nested "gift" object. flag and totalCount stay 0.
		 */
		public ChatMessageGift(JSONObject gift) {
			if (gift != null) {
				JSONObject giftTag = gift.optJSONObject("gift");
				if (giftTag != null) {
					giftId = giftTag.optInt("id");
					giftName = giftTag.optString("name");
					giftIcon = giftTag.optString("icon");
					giftPoint = giftTag.optInt("point");
				}
				barrageStyle = gift.optInt("barrageStyle");
				count = gift.optInt("count");
				sendType = gift.optInt("sendType");
			}
		}
	}
}
