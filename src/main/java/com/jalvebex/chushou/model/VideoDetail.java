/*
 * Holds the details of a video page parsed from a JSON response. Its "data" object carries the
 * subscription flag, fan count, room and play URL, and the nested "video" and "video.creator.rank"
 * objects carry the rest. Each key is copied only if it is present, so absent keys leave the
 * fields as they were. reset clears the parsed fields so the object can be reused.
 */
package com.jalvebex.chushou.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** 长视频详情 */
public class VideoDetail  implements Serializable{
	public String playUrl = null;           /**<  播放地址*/
	public boolean subscribed;              //是否订阅该房间
	public String videoId;                  /**< 视频id */
	public String gameId;
	public String title;                    /**< 视频标题 */
	public String creatorUid;               /**< 创建者uid */
	public String giftCount;                /**< 礼物数量 */
	public String creatorNickname;          /**< 创建者昵称 */
	public String creatorAvatar;            /**< 创建者头像 */
	public String creatorGender;            /**< 创建者性别 */
	public String creatorRankPoint;         /**< 创建者排名 */
	public String desc;                     /**< 视频描述 */
	public String playCount;                /**< 回放量 */
	public String commentCount;             /**< 评论总数 */
	public String screenshot;               /**< 截图 */
	public String fansCount;                /**< 订阅该房间的总人数*/
	public GiftInfo gift;                   /**< 礼物信息 */
	public String roomId;
	public String lineId;
	public String lineType;
	
	/**
	 * Sets every string except roomId, lineId and lineType to an empty string and creates an empty
	 * GiftInfo, so most fields can be read without null checks.
	 */
	public VideoDetail() {
		subscribed = false;
		videoId = "";
		gameId = "";
		title = "";
		creatorUid = "";
		giftCount = "";
		creatorNickname = "";
		creatorAvatar = "";
		creatorGender = "";
		creatorRankPoint = "";
		desc = "";
		playCount = "";
		commentCount = "";
		screenshot = "";
		fansCount = "";
		gift = new GiftInfo();
		playUrl = "";
	}
	
	/**
	 * jVideo must be non-null. Unlike in the no-argument constructor, strings that are not set and
	 * gift stay null. A value of the wrong type, such as "video" holding something that is not an
	 * object, throws JSONException. That exception is swallowed and ends parsing, keeping the
	 * fields already read.
	 */
	public VideoDetail(JSONObject jVideo) {
		try {
			if(jVideo.has("data"))
			{
				JSONObject data = jVideo.getJSONObject("data");
				if(data.has("isSubscribe"))
	            	subscribed = data.getBoolean("isSubscribe");
				if(data.has("fansNum"))
	            	fansCount = data.getString("fansNum");
				// roomId is read from "data", not from "video".
				if (data.has("roomId")){
				    roomId = data.getString("roomId");
				}
				if(data.has("playUrl"))
					playUrl = data.getString("playUrl");
				
				if(data.has("video"))
				{
					JSONObject video = data.getJSONObject("video");
			        if(video.has("giftCount"))
			        	giftCount = video.getString("giftCount");
			        if(video.has("videoId"))
			        	videoId = video.getString("videoId");
			        if(video.has("desc"))
			        	desc = video.getString("desc");
			        if(video.has("lineId"))
			        	lineId = video.getString("lineId");
			        if(video.has("lineType"))
			        	lineType = video.getString("lineType");
					if(video.has("playCount"))
						playCount = video.getString("playCount");
					if(video.has("commentCount"))
						commentCount = video.getString("commentCount");
					if(video.has("screenshot"))
						screenshot = video.getString("screenshot");
					
					if(video.has("gameId"))
						gameId = video.getString("gameId");
					
					// The title comes from the video's "name" key.
					if(video.has("name"))
						title = video.getString("name");
					
					if(video.has("creator"))
					{
						JSONObject creator = video.getJSONObject("creator");
						if(creator.has("uid"))
							creatorUid = creator.getString("uid");
						if(creator.has("nickname"))
							creatorNickname = creator.getString("nickname");
						if(creator.has("avatar"))
							creatorAvatar = creator.getString("avatar");
						if(creator.has("gender"))
							creatorGender = creator.getString("gender");
						if(creator.has("rank"))
						{
							JSONObject rank = creator.getJSONObject("rank");
							// The rank point is kept as a string, like the other counts.
							if(rank.has("point"))
								creatorRankPoint = rank.getString("point");
						}
					}
				}
			}
		} catch (JSONException e) {
		}
	}    
	
	/**
	 * Sets fields to null rather than to the empty strings of the default constructor. playUrl,
	 * roomId, lineId and lineType are left untouched.
	 */
	public void reset()
	{
		subscribed = false;
		videoId = null;
		gameId = null;
		title = null;
		creatorUid = null;
		creatorNickname = null;
		creatorAvatar = null;
		creatorGender = null;
		creatorRankPoint = null;
		desc = null;
		playCount = null;
		commentCount = null;
		screenshot = null;
		fansCount = null;
		giftCount = null;
		gift = null;
	}
}
