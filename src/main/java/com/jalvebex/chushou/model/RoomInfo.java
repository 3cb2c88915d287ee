/*
 * Keeps one shared room record. parseRoom fills it with the room and its creator, and parseOwner
 * fills in the owner. Both parsers write into the same instance, so values persist between calls
 * until they are overwritten.
 */
package com.jalvebex.chushou.model;

import org.json.JSONObject;

/**
 * 房间的详细信息
 *
 */
public class RoomInfo{
	long id = 0;/**房间id*/
	String name="";/**房间名称*/
	String	announcement="";/**房间公告*/
	String logo="";/**房间logo*/
	String creatorUid="";/**创建者id*/
	String creatorNickname="";/**创建者昵称*/
	String creatorAvatar="";/**创建者头像*/
	String creatorGender="";/**创建者性别*/
	int creatorRankPoint=0;/**创建者排名*/
	int subscriberCount=0;/**房间关注者人数*/
	String shareUrl="";/**房间分享链接*/	
	String ownerUid="";//房间拥有者id
	String ownerNickname="";//房间拥有者昵称
	String ownerAvatar="";//房间拥有者头像
	String ownerGender="";//房间拥有者性别
	int ownerRankPoint=0;//房间拥有者排名

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static RoomInfo instance = null;
	public static RoomInfo getInstance(){
		if(instance == null)
			instance = new RoomInfo();
		return  instance;		
	}
    /**
     * Reads keys in order and swallows any error, and nothing is reset on failure. If the creator
     * has no "rank", then creatorRankPoint, subscriberCount and shareUrl keep their earlier
     * values.
     */
    public void parseRoom(JSONObject jobj)
    {
    	try{
    	id = jobj.getLong("id");//房间id
    	name = jobj.getString("name");//房间名称
    	announcement = jobj.getString("announcement");//房间公告
    	logo = jobj.getString("logo");//房间logo
    	JSONObject creator = jobj.getJSONObject("creator");
    	creatorUid = creator.getString("uid");//创建者id
    	creatorNickname = creator.getString("nickname");//创建者昵称
    	creatorAvatar = creator.getString("avatar");//创建者头像
    	creatorGender = creator.getString("gender");//创建者性别
    	JSONObject rank = creator.getJSONObject("rank");
		creatorRankPoint = rank.getInt("point");//创建者排名
		subscriberCount = jobj.getInt("subscriberCount");//房间关注者人数
		shareUrl = jobj.getString("shareUrl");//房间分享链接
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    
    /**
     * Works the same way as parseRoom. A missing "rank" leaves only ownerRankPoint unchanged.
     */
    public void parseOwner(JSONObject owner)
    {
    	try{
    	ownerUid = owner.getString("uid");//房间拥有者id
    	ownerNickname = owner.getString("nickname");//房间拥有者昵称
    	ownerAvatar = owner.getString("avatar");//房间拥有者头像
    	ownerGender = owner.getString("gender");//房间拥有者性别
    	JSONObject orank = owner.getJSONObject("rank");
		ownerRankPoint = orank.getInt("point");//房间拥有者排名
    	}
    	catch(Exception e){}
    }

	/**
	 * The fields are package-private, so outside the package only ownerUid and announcement can be
	 * reached, through these accessors.
	 */
	public String getOwnerUid() {
		return ownerUid;
	}
	
	public String getAnnouncement() {
		return announcement;
	}

	public void setAnnouncement(String announcement) {
		this.announcement = announcement;
	}
    
    
}
