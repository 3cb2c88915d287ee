package com.jalvebex.chushou.event;

import de.greenrobot.event.EventBus;

public class BusProvider {
	/**
	 * A single shared provider. getMainBus always returns the same EventBus instance, created with the
	 * provider.
	 */
	public static BusProvider INSTANCE=new BusProvider();
	EventBus mMainBus = new EventBus();
	
	public static BusProvider getInstance(){
		return  INSTANCE;
	}
	
	public EventBus getMainBus(){
		return mMainBus;
	}
}
