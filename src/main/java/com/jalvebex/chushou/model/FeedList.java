/*
 * Holds a feed, a cursor and the comments fetched so far. The comment list starts empty.
 */
package com.jalvebex.chushou.model;

import java.util.ArrayList;

/** feed信息列表 */
public class FeedList{
	public FeedInfo feed = null;
	public int index=0;/**当前获取的评论*/
	public String cursor = null;/**<游标*/
	public ArrayList<Comment> feedComments = null;//当前获取的评论
	public FeedList(){
		feedComments = new ArrayList<Comment>();
	}
}
