/*
 * Groups a current FeedItem with a list of items that the constructor creates empty.
 */
package com.jalvebex.chushou.model;

import java.util.ArrayList;

public class FeedCollection {
	public FeedItem current = null;
	public ArrayList<FeedItem> feeds = null;/**< items*/
	public FeedCollection(){
		feeds = new ArrayList<FeedItem>();
	}
}
