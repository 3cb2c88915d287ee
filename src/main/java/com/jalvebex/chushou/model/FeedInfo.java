/*
 * Holds one feed entry with its attachments, comments, owner and video.
 */
package com.jalvebex.chushou.model;

import java.util.ArrayList;

/**
 * 时间线信息
 */
public class FeedInfo{
	public ArrayList<FeedAttachment> subItems = null;/**<子item*/
	public ArrayList<Comment> comments = null;/**<评论列表*/
	public long feedId = 0;/**<id*/
	public int feedType = -1;/**<内容类型*/
	public int replyCount = 0;/**<回复数*/
	public String content = null;/**<内容*/
	public AdminUser owner = null;
	public VideoInfo video = null;/**<视频*/
	public long createdTime = 0;/**<创建时间*/
	public int status = 0;
	/**
	 * Both lists start empty rather than null, while feedType starts at -1.
	 */
	public FeedInfo(){
		comments = new ArrayList<Comment>();
		subItems = new ArrayList<FeedAttachment>();
	}
}
