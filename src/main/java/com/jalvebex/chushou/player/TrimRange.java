/*
 * Maps between a source timeline and a trimmed window from start to end of it; KasPlayer uses it
 * for seeks, positions and duration, and BasePlayer's handler uses it for the completion check.
 * updateLength must run once the source duration is known, since it clamps the window and computes
 * length.
 */
package com.jalvebex.chushou.player;

public class TrimRange
{
	private int start;
	private int end;
	private int length;
	private int position;
	
	/**
	 * Clamps end to the source duration and resets start to 0 if it lies past it, e.g. start
	 * 10000, end 90000 and duration 60000 give end 60000 and length 50000.
	 */
	public int updateLength(int i)
	{
		position = i;
		if(end > position)
		{
			end = position;
		}
		if(start > position)
		{
			start = 0;
		}
		length = end - start;
		return length;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public int toSourcePosition(int trimmed)
	{
		if(trimmed <= 0)
			return start;
		int result = start + trimmed;
		if(result > end)
		{
			// Past the end, the seek lands 1000 before end, e.g. start 10000, end 60000 and
			// trimmed 55000 give 59000.
			result = end - 1000;
		}
		if(result < start)
		{
			result = start;
		}
		return result;
	}
	
	public int toTrimmedPosition(int position)
	{
		if(position < start)
		{
			return 0;
		}
		// Positions past end clamp to the full length.
		if(position > end)
			return length;
		return position - start;
	}
	
	public boolean isComplete(int currentPosition)
	{
		if(currentPosition >= length)
		{
			return true;
		}
		return false;
	}
}
