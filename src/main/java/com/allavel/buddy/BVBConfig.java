/*
 * Holds the static state shared by the activity and the cloud-message receiver: the alert list, an
 * acknowledge flag, server and message key names, and the configured flag. The alert list is
 * stored as Gson JSON in a private preferences file. saveIntents, getIntents and clearSavedIntents
 * move it between memory and storage. initIntent must run first so that the list is non-null. The
 * configured flag lives in a separate preferences file and is read without regard to case.
 */
package com.allavel.buddy;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.Vector;

public class BVBConfig 
	{
	
		/**
		 * Splits several messages or time stamps packed into one string; BVB.formatMessage
		 * tokenizes on it.
		 */
		public static final String MESSAGE_SEPARATOR =  "~";
		/**
		 * Becomes true when the user opens the activity from a notification; the receiver then
		 * starts a fresh list and sets the flag back to false.
		 */
		public static Boolean notify_ack = true;	
		
		public static final String AppVersion = "1.0";
		
		public static final String IDATA_KEY = "bvbbuddyIDATA";
		public static final String IDATA_NAME = "BVBbuddy-iData";
		
		public static String iMessage = "";
		public static int iAlertType = 0;
		public static String iFrom = "";
		public static String icK = "";
		public static String iTimeStamp = "";
		
		
	    public static Boolean getUserNotifyAck()
	    {
	    	return notify_ack;
	    }
	    
		public static void setUserNotifyAck(Boolean value)
		{
			notify_ack = value;
		}
    
	
		/**
		 * Creates the Vector on the first call and clears it on later calls, so code that runs
		 * afterwards can assume intents is non-null.
		 */
		public static void initIntent()
		{
			iAlertType = 0;
			
			iMessage = "";
			iFrom = "";
			icK = "";
			iTimeStamp = "";	
			
			//inits the array list
			if( intents!=null)
				intents.clear();
			else
				intents = new Vector<IntentData>();
		}
		/***
		 * 
		 *Function will serialize the array of intents. <br>
		 *@param context Context variable passed 
		 */
		static public void saveIntents( Context context ) throws IOException
		{

	        Gson gson = new Gson();

		    // Serializes the whole Vector; each save overwrites the key, so only the latest list
		    // is kept.
		    String json = gson.toJson(intents);
		
			SharedPreferences settings = context.getSharedPreferences(BVBConfig.IDATA_NAME, Context.MODE_PRIVATE);
		     SharedPreferences.Editor editor = settings.edit();
		     editor.putString(IDATA_KEY, json);
		     editor.commit();						 

		}
		static public void clearSavedIntents( Context context )
		{
			SharedPreferences settings = context.getSharedPreferences(BVBConfig.IDATA_NAME, Context.MODE_PRIVATE);
		     SharedPreferences.Editor editor = settings.edit();
		     // An empty stored string makes getIntents skip parsing, since it parses only values
		     // longer than one character.
		     editor.putString(IDATA_KEY, "");
		     editor.commit();	
		     
		     // This call needs intents to exist already, which initIntent ensures.
		     intents.clear();
		}
		 
		static public void getIntents( Context context ) throws StreamCorruptedException, IOException
		{
			SharedPreferences settings = context.getSharedPreferences(BVBConfig.IDATA_NAME, Context.MODE_PRIVATE);
			String allMyJson = settings.getString(IDATA_KEY, "");
			
			// JSON that is missing or too short leaves the in-memory list untouched rather than
			// emptying it.
			if(allMyJson.length()>1)
			{
			    Gson gson = new Gson();
			    Type data_type = new TypeToken<Vector<IntentData>>(){}.getType();

			    // Replaces the list object as a whole, so holders of the old Vector no longer see
			    // later additions.
			    intents = gson.fromJson(allMyJson, data_type);				
			}
			
		}
		
		
	public static final String CONFIGURED_KEY = "";
	public static final String PREFS_NAME = "BVBbuddy-Preferences";
    public static final String REG_URL = "https://push.example/svc/reg/";
    public static final String UNREG_URL = "https://push.example/svc/unreg/";
    
    public static final String SERVER_PARAM_ACCOUNT = "account";
    public static final String SERVER_PARAM_REGID = "regID";
    public static final String SERVER_PARAM_APPVER = "appver";
	  
    public static final String C2DM_COLLAPSE_KEY = "collapse_key";
    public static final String C2DM_SERVER_NAME = "from";
    public static final String C2DM_MESSAGE = "message";
    public static final String C2DM_ALERT_TYPE = "alert_type";
    public static final String C2DM_MESSAGE_TIMESTAMP = "message_timestamp";
    public static final String C2DM_SENDER = "alerts.sender@mail.example";
    
    public static Vector<IntentData> intents;
    
    /**
     * Id of the alert summary notification; the LED notification uses its own id so each can be
     * cancelled separately.
     */
    public static final int NOTIFICATION_ID = 1;
	public static final int NOTIFICATION_COLOR = 2;
	public static final String ns = Context.NOTIFICATION_SERVICE;
	
	public static final int SYMBOL_ALERT = 1;
	public static final int NEWS_ALERT = 2;
	
	public static  void setConf(Context context, String val)
    {
       SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString(CONFIGURED_KEY, val);
       editor.commit();
    } 
    
    public static Boolean isConfigured(Context context)
    {
	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	String configuration = settings.getString(CONFIGURED_KEY, "");
	// Only a stored YES, in any letter case, counts as configured; NO or a missing value means not
	// configured.
	if (configuration.equalsIgnoreCase("YES")) {
	    return true;
	} else {
	    return false;
	}
	
    }
    
    
}
