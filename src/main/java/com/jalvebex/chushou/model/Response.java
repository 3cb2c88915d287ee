/*
 * Holds a request's result code, success flag, message and URL.
 */
package com.jalvebex.chushou.model;

public class Response{
	 public int code = 0;//返回的代码
	 public boolean success = false;//是否成功
	 public String message = null;//返回的信息
	 public String url = null;
}
