/*
 * Holds one comment together with its feed, its author and the user it replies to. All fields are
 * assigned directly.
 */
package com.jalvebex.chushou.model;

/** 评论信息 */
public class Comment{
	public long id = 0;/**<Id*/
	public long timelineId = 0;/**<时间线Id*/
	public long rootUid = 0;
	public int type = 0;/**<类型*/
	public String targetKey = null;
	public String text = null;/**<文字*/
	public int replyCount = 0; /**<回复*/
	/**
	 * likeCount starts at 1 and parentId starts at -1, not 0.
	 */
	public int likeCount = 1;
	public int parentId = -1;
	public long createdTime = 0;/**<创建时间*/
	public long updatedTime = 0;/**<更新时间*/
	public boolean deleted = false;/**<删除标志*/
	public String extra = null;/**<扩展字段*/
	public FeedInfo feed = null;
	public AdminUser author = null;/**<发布者*/
	public AdminUser replyTo = null;/**<回复*/
	public int level = 0;

	/**
	 * Prints only id, timelineId, rootUid, type, targetKey and text, each followed by a space, so
	 * the feed, author and counts are left out.
	 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("mId=").append(id).append(" ");
		buffer.append("mTimelineId=").append(timelineId).append(" ");
		buffer.append("mRootUid=").append(rootUid).append(" ");
		buffer.append("mType=").append(type).append(" ");
		buffer.append("mTargetKey=").append(targetKey).append(" ");
		buffer.append("comment=").append(text).append(" ");
		return buffer.toString();
	}
}
