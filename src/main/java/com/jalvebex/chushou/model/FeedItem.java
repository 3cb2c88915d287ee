package com.jalvebex.chushou.model;

import java.util.ArrayList;
import java.util.List;

public class FeedItem {
	public long id = 0;/**<Id*/
	public String title = null;/**<标题*/
	public int count = 0;/**<计数*/
	public AdminUser owner = null;/**<拥有者*/
	/**
	 * Raw list: element types are not checked, so readers must cast.
	 */
	public List entries = null;/**<Item Entry*/
	public int state = 0;/**<状态*/
	public int kind = 0;/**<自定义类型*/
	public long time = 0;/**<创建时间*/
	public AdminUser parent = null;/**<父节点>*/
	public int order = 0;
	/**
	 * entries starts as an empty list.
	 */
	public FeedItem(){
		entries = new ArrayList();
	}

}
