/*
 * Process-wide holder of one KasPlayer. getInstance builds it with the first context it gets and
 * returns the same manager afterwards. destroy releases the player and clears the instance, so the
 * next getInstance builds a fresh one.
 */
package com.jalvebex.chushou.player;

import android.content.Context;

public class PlayEngineManager
{
	private static PlayEngineManager sInstance = null;
	private final String tag = "PlayEngineMgr";
	private BasePlayer player = null;
	
	public PlayEngineManager(Context context)
	{
		player = new KasPlayer(context);
	}
	
	public static PlayEngineManager getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new PlayEngineManager(context);
		}
		return sInstance;
	}
	
	public BasePlayer getPlayer()
	{
		return player;
	}
	
	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			// Clearing the field makes getPlayer return null on any manager reference still held.
			player = null;
		}
	}
	
	public static void destroy()
	{
		if (sInstance != null)
		{
			sInstance.releasePlayer();
			sInstance = null;
		}
	}
}
