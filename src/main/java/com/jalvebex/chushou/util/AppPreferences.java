package com.jalvebex.chushou.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.jalvebex.chushou.lu.ChuShouRecApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps three preference files plus a separate "login" file. Creating it requires
 * ChuShouRecApp.instance to be set.
 */
public final class AppPreferences {
	private static AppPreferences instance = null;
	private SharedPreferences userPrefs = null;
	private SharedPreferences livePrefs = null;
	private SharedPreferences resourcePrefs = null;
	private int funcsVersion = 0;

	public AppPreferences() {
		userPrefs = ChuShouRecApp.instance.getSharedPreferences(
				"user_info", Context.MODE_PRIVATE);
		livePrefs = ChuShouRecApp.instance.getSharedPreferences(
				"live_setting_info", Context.MODE_PRIVATE);
		resourcePrefs = ChuShouRecApp.instance.getSharedPreferences("resource_info", Context.MODE_PRIVATE);
	}

	public static AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}
	
	/**
	 * Needs token, a non-empty roomList and the user fields. Room id, share URL and professional
	 * come from the first room. Any missing key throws before anything is written, and the error
	 * is dropped.
	 */
	public void saveUserInfo(JSONObject data)
	{
		try {
			String token = data.getString("token");
			JSONArray jArray = data.getJSONArray("roomList");
			JSONObject jObj = jArray.getJSONObject(0);
			long roomId = jObj.getLong("id");
			
			JSONObject jUser = data.getJSONObject("user");
			String nickname = jUser.getString("nickname");
			String gender = jUser.getString("gender");
			String uid = jUser.getString("uid");
			String avatar = jUser.getString("avatar");
			String shareUrl = jObj.getString("shareUrl");
			int professional = jObj.getInt("professional");
			
			
			Logger.debug("", "user info =  " + " nickname= " + nickname + " uid= " + uid + " avatar == " + avatar);
			
			Editor editor = userPrefs.edit();
			editor.putString("nickname", nickname);
			editor.putString("uid", uid);
			editor.putString("avatar", avatar);
			editor.putLong("room_id", roomId);
			editor.putString("token", token);
			editor.putString("room_url", shareUrl);
			editor.putInt("professional", professional);
			editor.putString("gender", gender);
			editor.commit();
		} catch (Exception e) {
			
		}
	}

	public void setLiveAnnouncement(String announcement) {
		Editor editor = livePrefs.edit();
		editor.putString("live_announcement", announcement);
		editor.commit();
	}
	public void setUserLogin(boolean isLogin)
	{
		SharedPreferences sp = ChuShouRecApp.instance.getSharedPreferences("login", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean("user_login", isLogin);
		editor.commit();
	}
	
	public boolean isUserLogin(){
		SharedPreferences sp = ChuShouRecApp.instance.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Reports logged in when the flag was never written.
		boolean isLogin = sp.getBoolean("user_login", true);
		return isLogin;
	}

	public String getLiveAnnouncement() {
		return livePrefs.getString("live_announcement", "");
	}

	/**
	 * Leaves resource_info and the login flag untouched.
	 */
	public void clearAll() {
		clearUserInfo();
		clearLiveInfo();
	}

	public void clearUserInfo() {
		Editor editor = userPrefs.edit();
		// Read before clearing so the account survives; moving this after clear() would lose it.
		String userAccount = getUserAccount();
		editor.clear();
		editor.commit();
		setUserAccount(userAccount);
	}

	public void clearLiveInfo() {
		Editor editor = livePrefs.edit();
		editor.clear();
		editor.commit();
	}

	public void setLiveTitle(String title) {
		Editor editor = livePrefs.edit();
		editor.putString("live_title", title);
		editor.commit();
	}

	public void setLiveGameName(String gameName) {
		Editor editor = livePrefs.edit();
		editor.putString("live_game_name", gameName);
		editor.commit();
	}
	
	public void setAvatar(String url) {
		Editor editor = userPrefs.edit();
		editor.putString("avatar", url);
		editor.commit();
	}
	public void setGender(String gender) {
		Editor editor = userPrefs.edit();
		editor.putString("gender", gender);
		editor.commit();
	}
	public void setNickname(String nickname)
	{
		Editor editor = userPrefs.edit();
		editor.putString("nickname", nickname);
		editor.commit();
	}

	public void addLiveGameName(String gameName) {
		// The set returned by getStringSet must not be modified, so a copy is written back. A name
		// already present causes no write.
		Set<String> gameNames = livePrefs.getStringSet("live_game_name_set",
				new HashSet<String>());
		if (!gameNames.contains(gameName)) {
			Set<String> newGameNames = new HashSet<String>(gameNames);
			newGameNames.add(gameName);
			Editor editor = livePrefs.edit();
			editor.putStringSet("live_game_name_set", newGameNames);
			editor.commit();
		}
	}

	public void setUserAccount(String account) {
		Editor editor = userPrefs.edit();
		editor.putString("user_account", account);
		editor.commit();
	}

	public void setForceUpdate(boolean forceUpdate) {
		Editor editor = userPrefs.edit();
		editor.putBoolean("force_update", forceUpdate);
		editor.commit();
	}

	public boolean isForceUpdate() {
		return userPrefs.getBoolean("force_update", false);
	}

	public String getUserAccount() {
		return userPrefs.getString("user_account", "");
	}
	
	public long getRoomId()
	{
		// 0 when no room has been saved.
		return userPrefs.getLong("room_id", 0);
	}

	public String getUid() {
		return userPrefs.getString("uid", null);
	}

	public String getNickname() {
		return userPrefs.getString("nickname", "");
	}

	public String getAvatar() {
		return userPrefs.getString("avatar", "");
	}

	/**
	 * Null when absent, so appendCommonParams then sends no token.
	 */
	public String getToken() {
		return userPrefs.getString("token", null);
	}
	public String getRoomUrl()
	{
		return userPrefs.getString("room_url", "");
	}

	public String getLiveTitle() {
		return livePrefs.getString("live_title", "");
	}
	
	public String getLiveGameName() {
		return livePrefs.getString("live_game_name", "");
	}
	public int getProfessional()
	{
		return userPrefs.getInt("professional", 0);
	}
	
	public String getGender()
	{
		return userPrefs.getString("gender", "female");
	}

	public List<String> getLiveGameNames() {
		// Empty list when nothing is stored; names come back sorted.
		Set<String> gameNames = livePrefs.getStringSet("live_game_name_set",
				null);
		List<String> gameNamesList = new ArrayList<String>();
		if (gameNames != null) {
			gameNamesList.addAll(gameNames);
			Collections.sort(gameNamesList);
		}
		return gameNamesList;
	}

	/**
	 * The version stored by setFuncsVersion, 0 if none.
	 */
	public int getFuncsVersion() {
		return resourcePrefs.getInt("funcsoversion", 0);
	}

	public void setFuncsVersion(int funcsVersion) {
		this.funcsVersion = funcsVersion;
		Editor editor = resourcePrefs.edit();
		editor.putInt("funcsoversion", funcsVersion);
		editor.commit();
	}
	public void setLiveMsgType(String  liveMsgTypeStr){
		Editor editor = livePrefs.edit();
		editor.putString("live_msg_type", liveMsgTypeStr);
		editor.commit();
	}
	public Set<Integer> getLiveMsgTypes(){
		Set<Integer> liveMsgTypes = new HashSet<Integer>();
		String str= livePrefs.getString("live_msg_type", "");
		// Stored as "#"-separated integers: "1##3" gives {1, 3} and "" gives an empty set. Pieces
		// are trimmed only for the blank check, so " 3" or non-numbers throw
		// NumberFormatException.
		String[] strs = str.split("#");
		for(String temp:strs ){
			if(!TextUtils.isEmpty(temp.trim())){
				liveMsgTypes.add(Integer.parseInt(temp));
			}
		}
		return liveMsgTypes;
	}
	
	
	public void setSplashImage(String url) {
		Editor editor = resourcePrefs.edit();
		editor.putString("pref.key_splash_image", url);
		editor.commit();
	}

	/**
	 * Null when nothing is stored, the value is empty, or it is not valid JSON.
	 */
	public JSONObject getSplashImage(){
		String jsonStr = resourcePrefs.getString("pref.key_splash_image", null);
		JSONObject resJson = null;
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				resJson = new JSONObject(jsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return resJson;
	}
}
