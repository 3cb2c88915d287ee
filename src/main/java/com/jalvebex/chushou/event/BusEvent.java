/*
 * Carries an event payload with an integer type code and optional string, boolean and integer
 * extras; unset type and integer default to -1.
 */
package com.jalvebex.chushou.event;

public class BusEvent<T> {
	public static final int TYPE_FLOAT_CONTROL_WINDOW=17;
	public static final int TYPE_CHAT_MSG=34;
	public T mEvent=null;
	public int mType=-1;
	public String mPriString=null;
	public boolean mPriBoolean=false;
	public int mPriInteger=-1;

	public BusEvent(int type,T event){
		this.mEvent=event;
		this.mType=type;
	}
	public BusEvent(T event){
		this.mEvent=event;
	}
}
