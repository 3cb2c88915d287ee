/*
 * Parses a game category and its list of games from JSON.
 */
package com.jalvebex.chushou.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 游戏分类信息
 */
public class GameCategory {
	public long id = 0;/**<分类id*/
	public String name = null;/**<分类名称*/
	//包含游戏列表
	public ArrayList<GameInfo> games = null;
	
	public GameCategory(){}
	/**
	 * Errors are swallowed, so fields read before a failure are kept: without "games" the id and
	 * name stay set and the list stays empty. Only this constructor creates the list.
	 */
	public GameCategory(JSONObject gamecategory){
		games = new ArrayList<GameInfo>();
		try{
			id = gamecategory.getLong("categoryId");/**<分类id*/
			name = gamecategory.getString("categoryName");/**<分类名称*/
			JSONArray jgames = gamecategory.getJSONArray("games");
			for(int i=0;i<jgames.length();i++){
				games.add(new GameInfo(jgames.getJSONObject(i)));
			}
		}catch(Exception e){
			
		}
	}
}
