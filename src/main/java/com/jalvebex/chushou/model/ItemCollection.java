/*
 * Groups a video item with its gift list and its tag list.
 */
package com.jalvebex.chushou.model;

import java.util.ArrayList;

public class ItemCollection {
	public VideoItem info = new VideoItem();/**<视频信息*/
	public ArrayList<GiftInfo> gifts = new ArrayList<GiftInfo>();/*礼物列表*/
	public ArrayList<String> tags = new ArrayList<String>();/*推荐标签列表*/

    /**
     * Two collections are equal when their info ids are equal. The gifts and tags are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
    	if(o != null && o instanceof ItemCollection)
    	{
    		ItemCollection lc = (ItemCollection) o;
    		if(lc != null && lc.info.id.equals(info.id))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Setting info to null after release makes a second call do nothing.
     */
    public void release()
    {
    	if(info != null)
    	{
    		info.release();
    		info = null;
    	}
    }
}
