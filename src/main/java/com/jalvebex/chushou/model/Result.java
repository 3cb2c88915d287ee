/*
 * Holds a result code, a message and an untyped payload object.
 */
package com.jalvebex.chushou.model;

public class Result {
	public int code;
	public String message;
	public Object payload;
}
