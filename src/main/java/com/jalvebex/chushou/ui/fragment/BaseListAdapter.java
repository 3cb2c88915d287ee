/*
 * Holds the list size as a counter set from outside, and treats each position as both item and id.
 */
package com.jalvebex.chushou.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class BaseListAdapter extends BaseAdapter
{
	protected LayoutInflater inflater;
	protected int count = 0;//number of items in listview
	protected Context context = null;

	public BaseListAdapter(Context context) 
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() 
	{
		return count;
	}
	
	public void setCount(int c) {
		count = c;
	}

	@Override
	public Object getItem(int position) 
	{
		// The position is returned boxed as the item; subclasses with real data replace this.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
}
