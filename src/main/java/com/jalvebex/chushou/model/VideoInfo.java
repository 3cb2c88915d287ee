/*
 * Holds one video's metadata, parsed from a flat JSON object in which each key is copied only if
 * present. toString formats the duration and size through CommonUtils.
 */
package com.jalvebex.chushou.model;

import com.jalvebex.chushou.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频信息 
 */
public class VideoInfo
{
    public  int     reserved = 0;
    public  String  extra = "";
    public  String  name = "";                          /**< 视频名称 */
    public  String  gameName = "";                      /**< 所属游戏 */
    public  String  desc = "";                          /**< 视频描述 */
    public  int     playCount = 0;                     /**< 视频播放次数 */
    public  int     commentCount = 0;                  /**< 评论次数  */
    public  int     giftCount = 0;                     /**< 礼物数量  */
    public  long    videoId = 0;                       /**< 视频id  */
    public  String  screenshot = "";                    /**< 播放截图  */
    public  int     duration = 0;                      /**< 视频时长  */
    public  int     size = 0;                          /**< 视频大小  */
    public  int     state = 0;						   /**< 视频状态 */
    public	long	lastUpdated = 0;
    
    /**
     * state starts at 0, the value of STATUS_DEFAULT.
     */
    public static int STATUS_DEFAULT = 0;                     /**< 默认值 */
    public static int STATUS_INVALID = -1;                    /**< 无效 */
    public static int STATUS_ERROR = -3;                      /**< 其它错误 */
    
    /**
     * Keeps every default, so strings are empty and numbers are 0.
     */
    public VideoInfo()
    {
    }
    /**
     * reserved, extra and lastUpdated are never read from JSON. A value of the wrong type, such as
     * a non-numeric string under "playCount", throws JSONException, which is swallowed. Earlier
     * keys stay set and later keys keep their defaults. Other exceptions, including the one from a
     * null jv, propagate.
     */
    public VideoInfo(JSONObject jv)
    {
        try 
        {
            if(jv.has("name"))
                name = jv.getString("name");
            if(jv.has("gameName"))
                gameName = jv.getString("gameName");
            if(jv.has("desc"))
                desc = jv.getString("desc");
            if(jv.has("playCount"))
                playCount = jv.getInt("playCount");
            if(jv.has("commentCount"))
                commentCount = jv.getInt("commentCount");
            if(jv.has("giftCount"))
                giftCount = jv.getInt("giftCount");
            if(jv.has("screenshot"))
                screenshot = jv.getString("screenshot");
            // videoId is read as a long, unlike the int counters.
            if(jv.has("videoId"))
                videoId = jv.getLong("videoId");
            if(jv.has("duration"))
                duration = jv.getInt("duration");
            if(jv.has("size"))
                size = jv.getInt("size");
            if(jv.has("state"))
                state = jv.getInt("state");
            
        }
        catch(JSONException e)
        {	
        }
    	
    }
    /**
     * duration and size are passed to CommonUtils for display formatting, and the other fields are
     * printed as they are.
     */
    @Override
    public String toString()
    {
        return "name = " + name + "gameName = " + gameName + "desc = " + desc + " playCount = " + playCount + " commentCount = " + commentCount + " giftCount = " + giftCount +
        		" shot url = " + screenshot + " video id = " + videoId + " duration " + CommonUtils.formatDuration(duration) + " video size = " + CommonUtils.formatFileSize(size);
    }
}
