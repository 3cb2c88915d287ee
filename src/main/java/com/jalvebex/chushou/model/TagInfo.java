package com.jalvebex.chushou.model;

import java.util.ArrayList;

/**
 * 标签信息
 */
public class TagInfo {
	public int type = 0;/**<类型*/
	public String name = null;/**<名称*/
	public String icon = null;/**<icon*/
	/**
	 * tagIds starts null, not empty, so check it before iterating.
	 */
	public ArrayList<Integer> tagIds = null;/**<子标签*/
	public String description = null;/**<描述*/
	public String url = null;/**<跳转链接*/
}
