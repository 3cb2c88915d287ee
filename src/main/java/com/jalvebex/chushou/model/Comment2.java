package com.jalvebex.chushou.model;

import java.io.Serializable;

/** 视频评论 */
public class Comment2 implements Serializable {
	public String id = null;/**<评论Id*/
	public String avatarUrl = null;/**<头像*/
	public String gender = null;/**<性别*/
	public String nickname = null;/**<昵称*/
	public String content = null;/**<内容*/
	public long time = 0;/**<时间*/
	public Comment2 replyTo = null;/**<回复对象*/
}
