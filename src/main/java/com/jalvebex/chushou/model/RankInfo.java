/*
 * Holds a rank's name, point value and two icon URLs, with a readable toString.
 */
package com.jalvebex.chushou.model;

public class RankInfo {
	public String bangName;
	public String readyIcon;
	public String bangIcon;
	public int bangPoint;
	
	@Override
	public String toString(){
		return "bang name: " + bangName +
				" bang point: " + bangPoint +
				" ready icon " + readyIcon +
				" bang icon " + bangIcon;
	}
}
