/*
 * Handles cloud-to-device messaging callbacks inside a background service. onRegistered reports
 * the registration id to the server and, on HTTP 200, marks the device configured; errors and
 * failures appear as notifications. onMessage stamps each message with the receipt time and
 * appends it to the persisted list in BVBConfig. It then posts one summary notification whose text
 * depends on the mix of symbol and news alerts, plus a blue LED notification. Tapping the summary
 * opens BVB, whose onNewIntent makes the next message start a fresh list.
 */
package com.allavel.buddy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class C2DMReceiver extends C2DMBaseReceiver 
{
    private NotificationManager mNM;
    
    public C2DMReceiver() {
        // Passes the sender account to the base receiver.
        super(BVBConfig.C2DM_SENDER);
    }
    
    @Override
    public void onCreate() {
		super.onCreate(); 
		// The manager is fetched once here; showNotification, onMessage and the LED helpers all
		// rely on it being set.
		mNM = (NotificationManager) this.getSystemService(BVBConfig.ns);
    }
    
    /**
     * Called on registration error. This is called in the context of a Service
     * - no dialog or UI.
     */
    @Override
    public void onError(Context context, String errorId) {		
	showNotification("Registration error: " + errorId);
    }
    
    public void NotifyPhoneReceived(Context context, Intent intent)
    {
	Bundle reciv = new Bundle(intent.getExtras());
    }
    
    /**
     * Scales a percentage to the notification stream's range using integer division: a maximum of
     * 7 and vol 50 give 350 / 100 = 3.
     */
    public void SetNotificationVolume(Context context, int vol) {
	int set_vol;

	AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	int max_vol = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
	set_vol = ((max_vol * vol) / 100);

	audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, set_vol, 0);
    }
    
    /**
     * Called when the device has been registered; reports the registration id
     * to the server.
     */
    @Override
    public void onRegistered(Context context, String registrationId) throws IOException { 
	
	String account = "";
	AccountManager accountManager = AccountManager.get(context);
	Account[] accounts = accountManager.getAccounts();
	// Uses the first account whose name contains gmail or googlemail; the account is sent empty
	// when none matches.
	for (Account ac : accounts) {
	    if (ac.name.contains("gmail") || ac.name.contains("googlemail")) {
		account = ac.name;
		break;
	    }
	    
	}
	
	try {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    // Creates a HttpPost object.
	    HttpPost httpPost = new HttpPost(BVBConfig.REG_URL);
	    
	    // Adds the parameters.
	    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	    postParams.add(new BasicNameValuePair(BVBConfig.SERVER_PARAM_ACCOUNT,
						  account));
	    postParams.add(new BasicNameValuePair(BVBConfig.SERVER_PARAM_REGID,
						  registrationId));
	    postParams.add(new BasicNameValuePair(
						  BVBConfig.SERVER_PARAM_APPVER, BVBConfig.AppVersion));
	    UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
								       postParams, HTTP.UTF_8);
	    httpPost.setEntity(postEntity);
	    // Submits the request.
	    HttpResponse response = httpClient.execute(httpPost);
	    int httpStatus = response.getStatusLine().getStatusCode();
	    // The status is read before the connection manager is shut down, which releases the
	    // client's connections.
	    httpClient.getConnectionManager().shutdown();
	    if (httpStatus == HttpStatus.SC_OK) {
		showNotification("Registration successful: "
				 + registrationId);
		// Only a 200 reply stores the id in the base receiver and sets the configured flag; any
		// other status or an exception leaves the flag unchanged.
		super.onRegistered(context, registrationId);
		BVBConfig.setConf(context, "YES");		
	    } else {
		showNotification("Registration error: httpStatus="
				 + httpStatus);
	    }
	} catch (Exception ex) {
	    showNotification("Registration error: " + ex.getMessage());
	}
    }

    /**
     * Called when a cloud message has been received.
     */
    @Override
    protected void onMessage(Context context, Intent intent) 
    {
    	// Messages without a message extra are ignored entirely.
    	if(intent.hasExtra(BVBConfig.C2DM_MESSAGE))
    	{
    		Bundle reciv = new Bundle(intent.getExtras());
    		Intent showMessageIntent = new Intent();
    		
    		// A unique data URI for each message keeps the pending intent from matching an earlier
    		// one, so each notification carries its own extras.
    		showMessageIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
    		showMessageIntent.setClass(context,BVB.class);
    		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP removes
    		// activities stacked above an existing BVB.
    		showMessageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		showMessageIntent.setAction(Intent.ACTION_MAIN);
    		
    		//TODO:: move this to static class
    		if( BVBConfig.getUserNotifyAck())
    		{
    			BVBConfig.setUserNotifyAck(false);
    			BVBConfig.initIntent();
    		}
    		
    		// The time stamp is taken on receipt in yyyy-MM-dd HH:mm form; alert_type must be
    		// numeric text, or parseInt throws.
    		IntentData intdata = new IntentData( reciv.getString(BVBConfig.C2DM_MESSAGE), Integer.parseInt( reciv.getString(BVBConfig.C2DM_ALERT_TYPE) ),
    							reciv.getString(BVBConfig.C2DM_SERVER_NAME),
    							reciv.getString(BVBConfig.C2DM_COLLAPSE_KEY),
    							DateFormat.format("yyyy-MM-dd HH:mm",new Date()).toString() );
    		
    		if( BVBConfig.intents!=null)
    		{
    	 		try {
					// When stored JSON exists, it replaces the in-memory list before the new item
					// is appended, so alerts received while the activity was closed are kept.
					BVBConfig.getIntents(getApplicationContext());
				} catch (StreamCorruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	    		
    	    			BVBConfig.intents.add(intdata);
    	    			
    	    			// TODO:: make this conditional only when Activity.background
    	    			try {
    						// Saving after every message keeps storage in step with memory for
    						// BVB.display_messages_if_active.
    						BVBConfig.saveIntents(context);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    	    			
    	    			// TODO:: extract all important info and put it in intent
    	 				showMessageIntent.putExtra(BVBConfig.C2DM_MESSAGE, intdata.getMessage());
    	 				showMessageIntent.putExtra(BVBConfig.C2DM_SERVER_NAME, intdata.getFrom());
    	 				showMessageIntent.putExtra(BVBConfig.C2DM_COLLAPSE_KEY, intdata.getcK());
    	 				showMessageIntent.putExtra(BVBConfig.C2DM_MESSAGE_TIMESTAMP, intdata.getTimeStamp());
    	 				showMessageIntent.putExtra(BVBConfig.C2DM_ALERT_TYPE, intdata.getAlertType());
    	 				
    	 				int icon = R.drawable.icon;
    	 				// Total alert count, shown in the news ticker.
    	 				String str_no_messages = String.valueOf(BVBConfig.intents.size());
    	 				String tickerText = "bvbbuddy: ";
    	 				CharSequence contentText = null; 				    	    			
    	 				CharSequence contentTitle = reciv.getString(BVBConfig.C2DM_SERVER_NAME); 
        				long when = System.currentTimeMillis();
        				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, showMessageIntent, 0);
        				
        				// ONLY_ALERT_ONCE keeps updates to the same notification id from alerting
        				// again while the notification is still shown.
        				int notification_flag = Notification.FLAG_ONLY_ALERT_ONCE;
        				
        				
    		
	    				// Counts the stored alerts by type; types other than SYMBOL_ALERT and
	    				// NEWS_ALERT fall into neither count.
	    				Iterator<IntentData> itr=BVBConfig.intents.iterator();
	    				int symbols=0, news=0;
	    				
	    				while(itr.hasNext())
	    				{
	    					
	    					int message_type = itr.next().getAlertType();
	    					if(message_type==BVBConfig.SYMBOL_ALERT)
	    						symbols++;
	    					else
	    					if(message_type==BVBConfig.NEWS_ALERT)
	    						news++;
	    				}
	    				
	    				// TODO:: implement a mask for notification_flag, so that we can specify what else we need
	    				// TODO:: the message alert sound to be at first notification only
	    				if( symbols>0 && news==0)
		    			{
	    					// In a list of only symbol alerts, text is built only when the newest
	    					// alert is itself a symbol alert. It uses the price and symbol extras
	    					// when both are present, for example "Symbol alert X: 12.5".
	    					if(intdata.getAlertType()==BVBConfig.SYMBOL_ALERT)
	    					{
	    						String s_price = reciv.getString("price");
		    					String s_symbol = reciv.getString("symbol");
		    					String alertText ="Symbol alert !";
		    					
		    					
		    					if(s_price!=null && s_symbol!=null)
		    					{
		    						alertText = "Symbol alert "+s_symbol+": "+s_price;
		    						tickerText+="Last symbol ("+s_symbol +": " + s_price +")";
		    					}
		    						
		    					contentText = alertText;
	    					}
	    					
		    			}
	    				else
	    				if(symbols==0 && news >0)
	    				{
	    					
	    					// Example: three news alerts give the ticker "bvbbuddy: BVB News (3)".
	    					if(intdata.getAlertType()==BVBConfig.NEWS_ALERT )
	    					{
		    					tickerText+="BVB News ("+str_no_messages+")";
		    					contentText = "News alert !";
	    					}
		    				
	    				}
	    				else
    					if(symbols>0 && news>0)
    					{
    						// Example: two symbol alerts and one news alert give "bvbbuddy: BVB
    						// Symbol (2), News (1)".
    						tickerText+="BVB Symbol ("+String.valueOf(symbols)+"), News ("+String.valueOf(news)+")";
     				    	contentText = "Symbol and news alert !";
    					}
    				
        				Notification notification = new Notification(icon, tickerText, when);        				
        				notification.defaults |= Notification.DEFAULT_SOUND;
        				notification.flags |= notification_flag;        				
        				
        				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                	
        					        				
        				// The fixed id means each message replaces the previous summary instead of
        				// adding another notification.
        				mNM.notify(BVBConfig.NOTIFICATION_ID, notification);
			 			    	     
        				BlueNotification();
    			}
    		
    		
    		
    	}
	}
    
    /**
     * Posts a separate light-only notification under its own id, blinking the LED blue for 500 ms
     * on and 500 ms off.
     */
    private void BlueNotification()
    {
    	Notification notif = new Notification();
    	notif.ledARGB = Color.BLUE;
    	notif.flags = Notification.FLAG_SHOW_LIGHTS;
    	notif.ledOnMS = 500;
    	notif.ledOffMS = 500;
    	mNM.notify(BVBConfig.NOTIFICATION_COLOR, notif);
    }
    private void ClearBlueNotification()
    {
    	mNM.cancel(BVBConfig.NOTIFICATION_COLOR);
    }
    
    
    // TODO:: remove this after
    
	private Handler mCleanLedHandler = new Handler();
    /**
     * When run through mCleanLedHandler, cancels the LED notification while holding this
     * receiver's lock.
     */
    private Runnable mClearLED_Task = new Runnable() 
    {
		public void run() {
			synchronized (C2DMReceiver.this) {
				ClearBlueNotification();
			}
		}
	};
    
    /**
     * The message's hash code is used as the id, so an identical message replaces the earlier one;
     * tapping it opens BVB.
     */
    public void showNotification(String message) 
    {
    	Notification notif = new Notification(R.drawable.icon, message, System
				.currentTimeMillis());
    	PendingIntent contentIntent = PendingIntent
    	.getActivity(this, 0, new Intent(this, BVB.class), 0);
    	notif.setLatestEventInfo(this, "BVB Alert", message, contentIntent);
    	mNM.notify(message.hashCode(), notif);
    }
}
