/*
 * Unchangeable record of one received alert: message text, numeric alert type, sender, collapse
 * key and receipt time stamp. Gson writes out its private fields when BVBConfig stores the list.
 */
package com.allavel.buddy;

import java.io.Serializable;

public class IntentData implements Serializable  
{	
	private static final long serialVersionUID = 1L;
	
	public IntentData(String m, int at, String f, String c, String t)
	{
		iMessage = m;
		iAlertType = at;
		iFrom = f;
		icK = c;
		iTimeStamp = t;
	}
	
	public String getMessage()
	{
		return iMessage;
	}
	
	public String getFrom()
	{
		return iFrom;
	}
	
	public int getAlertType()
	{
		return iAlertType;
	}
	
	public String getcK()
	{
		return icK;
	}
	
	public String getTimeStamp()
	{
		return iTimeStamp;
	}
	
	private String iMessage;
	private String iFrom;
	private int iAlertType;
	private String icK;
	private String iTimeStamp;
}
