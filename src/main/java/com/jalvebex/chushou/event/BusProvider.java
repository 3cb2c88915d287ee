package com.jalvebex.chushou.event;

import b.a.a.c;

public class BusProvider {
	/**
	 * A single shared provider. getMainBus always returns the same c instance, created with the
	 * provider.
	 */
	public static BusProvider INSTANCE=new BusProvider();
	c mMainBus = new c();
	
	public static BusProvider getInstance(){
		return  INSTANCE;
	}
	
	public c getMainBus(){
		return mMainBus;
	}
}
