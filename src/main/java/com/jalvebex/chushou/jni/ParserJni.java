/*
 * Two static methods whose bodies are native: one maps a String to a String, the other returns an
 * int.
 */
package com.jalvebex.chushou.jni;

public class ParserJni
{
	public native static String getKey(String content);
	public native static int getVersion();
}
