/*
 * Parses a page of chat messages from a JSON string into the "breakpoint" string and one
 * ChatMessage for each element of "items".
 */
package com.jalvebex.chushou.model;

import com.jalvebex.chushou.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessagePage{
    	public String breakpoint = null;
    	public ArrayList<ChatMessage> messages = null;
    	
    	public ChatMessagePage(String msg)
    	{
    		messages = new ArrayList<ChatMessage>();
    		// Failures are logged, not thrown. A missing "breakpoint" ends parsing with messages
    		// empty, and an item that is not an object stops the loop but keeps the messages
    		// already added.
    		try {
				JSONObject jsonObject = new JSONObject(msg);
				breakpoint = jsonObject.getString("breakpoint");
				if(jsonObject.has("items"))
				{
					JSONArray jsonArray = jsonObject.getJSONArray("items");
					ChatMessage message = null;
					if(jsonArray != null)
					{
						for(int i=0;i<jsonArray.length();i++)
						{
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							message = new ChatMessage(jsonObj);
							messages.add(message);
						}					
					}
				}
			} catch (Exception e) {
				Logger.error("ChatRoomMsg", "msg == " + e);
			}
    	}
    }
