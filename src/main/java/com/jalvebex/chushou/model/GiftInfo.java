/*
 * Holds a gift's id, name, description, icon URL and point value, with a readable toString.
 */
package com.jalvebex.chushou.model;

public class GiftInfo{
	public String desc;
	public String name;
	public String iconUrl;
	public int id;
	public int point;
	
	@Override
	public String toString(){
		return "id: "+id+" gift name: "+name+" gift desc: "+desc+
					" gift icon url: "+iconUrl+" gift point: "+point;
	}
}
