/*
 * Parses a game's id and name. If "name" is missing, the id is kept and name stays null.
 */
package com.jalvebex.chushou.model;

import org.json.JSONObject;

/**
 * 游戏信息
 */
public class GameInfo {
	public long id = 0;/**<游戏id*/
	public String name = null;/**<游戏名称*/
	public GameInfo(){
	}
	public GameInfo(JSONObject game){
		try{
			id = game.getLong("id");
			name = game.getString("name");
		}catch(Exception e){
		}
	}
}
