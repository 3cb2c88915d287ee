package com.jalvebex.chushou.model;

import java.util.List;

/** 分页数据 */
public class PagedData<T> {
	/**
	 * code and errorCode start at -1, not 0, until a response sets them.
	 */
	public int code = -1;       /**< 返回的代码 */
	public String message = ""; /**<返回的信息*/
	public T data = null;     /**<单个对象数据*/
	public List<T> items = null;/**< 服务器响应的数据*/
	public int errorCode = -1; 	/**< 上次访问的错误代码 */
	public int page = 0;//当前所在页
	public int pageSize = 0;//当前每页的条目数
	public int totalCount = 0;//总条目数
	public int totalPages = 0;//总页数
	public String prevCursor = null;/**<客户端传入的开始位置*/
	public String nextCursor = null;/**<下次数据的开始位置*/
}
