/*
 * Shows push alerts collected by the cloud-message receiver, and lets the user register or
 * unregister the device. onCreate resets the shared static list in BVBConfig and opens the
 * preferences dialog while the device is unconfigured. Each onResume reloads the stored alerts and
 * renders them newest first as HTML. A tap on a notification arrives through onNewIntent, which
 * raises the acknowledge flag so the receiver starts a fresh list on the next message.
 * C2DMessaging starts registration and C2DMReceiver completes it, while unregistration posts to
 * the server from a background thread and reports its outcome as a notification.
 */
package com.allavel.buddy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class BVB extends Activity 
{
	/**
	 * Static handle to the most recently created instance, returned by getReference; it stays null
	 * until the first onCreate runs.
	 */
	private static BVB mThis = null;
	/**
	 * Updated on window focus changes, so it is true only while this activity's window has focus.
	 */
	public static Boolean is_active = false;
	TextView tv = null;
	private NotificationManager mNM;
	private Boolean is_new_message;
	private String collapseKeys;
	List<NameValuePair> unique_ck;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       mThis = this;
      
        // Clears the in-memory alert list and the per-message fields before anything is shown;
        // stored alerts are loaded again in onResume.
        BVBConfig.initIntent();
        is_new_message = false;
        // Resets acknowledgement so incoming messages are appended to the stored list rather than
        // starting a new one.
        BVBConfig.setUserNotifyAck(false);
        
        unique_ck = new ArrayList<NameValuePair>();
        
        // Until registration succeeds and the receiver stores YES, the user is prompted at every
        // start.
        if( !BVBConfig.isConfigured(this))
        {
        	Dialog d = createPreferencesDialog();
            d.show(); 	
        }
        
        setContentView(R.layout.main);
        tv = (TextView)findViewById(R.id.message_alert);
        // Lets links inside the rendered HTML alert text be clicked.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
        
        final Button clearButton = (Button)findViewById(R.id.Button01);
        clearButton.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
            {
        		// The button stays disabled after clearing until display_messages_if_active finds
        		// alerts again; clearing removes both the stored JSON and the in-memory list.
        		clearButton.setEnabled(false);
        		tv.setText("");
        		BVBConfig.clearSavedIntents(getApplicationContext());
            }
        });

    }
    
	  public static BVB getReference()
	  {
	   return mThis;
	  }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {    	
    	// Replaces the launch intent so later getIntent calls see the notification's intent; the
    	// raised acknowledge flag makes C2DMReceiver.onMessage reset the list on the next message.
    	setIntent(intent);
    	is_new_message = true;
    	BVBConfig.setUserNotifyAck(true);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handled items return true; any other item is passed to the superclass and its answer is
        // returned.
        boolean retval = true;
        switch (item.getItemId()) 
        {
        case R.id.item_pref_main:
        	Dialog d = createPreferencesDialog();
            d.show();
            
        	break;
        	
        case R.id.item_about:      
            Dialog aboutDialog = createAboutDialog();
            aboutDialog.show();
            break;
         
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        
        return retval;
    }

	
	/**
	 * Performs a blocking HTTP post, so it runs on a worker thread started by the preferences
	 * dialog. It picks the first account whose name contains gmail or googlemail, or sends an
	 * empty account when none matches.
	 */
	public void Unregister(Context context) 
    {
    	String account = "";
		
    	AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccounts();
		for (Account ac : accounts) 
		{
			if (ac.name.contains("gmail") || ac.name.contains("googlemail") ) {
				account = ac.name;
				break;
			}

		}
		
		
		try 
		{
			// Posts the account, registration id and app version as a UTF-8 form to the unregister
			// URL.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Creates a HttpPost object.
			HttpPost httpPost = new HttpPost(BVBConfig.UNREG_URL);
			
			// Adds the parameters.
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			postParams.add(new BasicNameValuePair(BVBConfig.SERVER_PARAM_ACCOUNT, account));
			postParams.add(new BasicNameValuePair(BVBConfig.SERVER_PARAM_REGID,
					C2DMessaging.getRegistrationId(context)));
			postParams.add(new BasicNameValuePair(BVBConfig.SERVER_PARAM_APPVER, BVBConfig.AppVersion));
			UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
					postParams, HTTP.UTF_8);
			httpPost.setEntity(postEntity);
			// Submits the request.
			HttpResponse response = httpClient.execute(httpPost);
			int httpStatus = response.getStatusLine().getStatusCode();
			// Only status 200 counts as success; every other status and any exception also end in
			// a notification.
			if (httpStatus == HttpStatus.SC_OK) 
			{
				String message = "Unregister was successful.";
				mNM = (NotificationManager) this.getSystemService(BVBConfig.ns);
				Notification notif = new Notification(R.drawable.icon, message,
						System.currentTimeMillis());
				PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, new Intent(this, BVB.class), 0);
				notif.setLatestEventInfo(this, "BVB Alert", message, contentIntent);
				// The message's hash code serves as the notification id, so the same text replaces
				// the earlier notification while different texts stack.
				mNM.notify(message.hashCode(), notif);
				// Marks the device unconfigured, which switches the preferences dialog back to its
				// register button.
				BVBConfig.setConf(context, "NO");
			} else {
				
				String message = "Unregister error: httpStatus="+httpStatus +". Please try to register again !";
				mNM = (NotificationManager) this.getSystemService(BVBConfig.ns);
				Notification notif = new Notification(R.drawable.icon, message,
						System.currentTimeMillis());
				PendingIntent contentIntent = PendingIntent
                .getActivity(this, 0, new Intent(this, BVB.class), 0);
				notif.setLatestEventInfo(this, "BVB Alert", message, contentIntent);
				mNM.notify(message.hashCode(), notif);
				
				// The flag is also set to NO on failure, so the user is asked to register again.
				BVBConfig.setConf(context, "NO");
			}
		} 
		catch (Exception ex) {
			String message = "Unregister error: " + ex.getMessage() + ". Please try to register again !";
			mNM = (NotificationManager) this.getSystemService(BVBConfig.ns);
			Notification notif = new Notification(R.drawable.icon, message,
					System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent
            .getActivity(this, 0, new Intent(this, BVB.class), 0);
			notif.setLatestEventInfo(this, "BVB Alert", message, contentIntent);
			mNM.notify(message.hashCode(), notif);
			
			BVBConfig.setConf(context, "NO");			
		}
		
	
     
    }
	
	 /**
	  * The positive button depends on the configured state: register when unconfigured, unregister
	  * otherwise. The text field shows the registration URL.
	  */
	 private Dialog createPreferencesDialog() 
	 	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.menu_pref_name);
	        builder.setCancelable(true);
	        LinearLayout pLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pref, null);
	        final EditText eut = (EditText)pLayout.findViewById(R.id.pref_url);
	        eut.setText(BVBConfig.REG_URL);
	        
	        builder.setView(pLayout);
	        if( !BVBConfig.isConfigured(this))
	        {
	        	builder.setPositiveButton(R.string.pref_reg_button,
	                new DialogInterface.OnClickListener() 
	        		{
		                 public void onClick(DialogInterface dialog, int which) 
		                 {
		                	 // Registration is asynchronous; its result arrives in
		                	 // C2DMReceiver.onRegistered, which sets the configured flag to YES.
		                	 C2DMessaging.register(BVB.this, BVBConfig.C2DM_SENDER);
		                    
		                 } 	
		        	});
	        }
	        else
	        {
	        	builder.setPositiveButton(R.string.pref_unreg_button,
		                new DialogInterface.OnClickListener() 
		        		{
			                 public void onClick(DialogInterface dialog, int which) 
			                 {
			                	 // Unregister blocks on the network, so it runs on a new thread
			                	 // instead of the UI thread.
			                	 new Thread(new Runnable() 
			                	 {
			                		 public void run() 
			                		 {
			                			 Unregister(getApplicationContext());
			                		 }
			                	 }).start();
			                    
			                 } 	
			        	});	    
	        } 
	 		  
	        builder.setNegativeButton(getApplicationContext().getString(android.R.string.cancel),
	                new DialogInterface.OnClickListener() 
	        		{
		                 public void onClick(DialogInterface dialog, int which) 
		                 {
		                	 // Cancelling while still unconfigured opens a new dialog, so the user
		                	 // keeps being prompted until registration is done.
		                	 if( !BVBConfig.isConfigured(BVB.this))
		     	        	{
		                		Dialog d = createPreferencesDialog();
		     		            d.show(); 	
		     	        	}	                 	
		                 } 	
	        		});
	        
	        return builder.create();
	    }
     
     /**
      * Shows the app name with the package's versionName. The dialog is not cancelable, so only
      * its Ok button closes it.
      */
     private Dialog createAboutDialog() 
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.app_name);
	        builder.setIcon(R.drawable.about);
	        builder.setCancelable(false);
	        LinearLayout pLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.aboutapp, null);
	        TextView app_text = (TextView)pLayout.findViewById(R.id.app_text);
	        
	        String app = getString(R.string.app_name);
	        PackageInfo packageInfo = null;
	        try {
	    	    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	    	} catch (PackageManager.NameNotFoundException e) {
	    	    e.printStackTrace();
	    	}
	    	String cs = app+" ver: "+packageInfo.versionName;
	       
	        app_text.setText(cs);
	        builder.setView(pLayout);
	        
	        builder.setPositiveButton("Ok",
	                new DialogInterface.OnClickListener() 
	        		{
		                 public void onClick(DialogInterface dialog, int which) 
		                 {
		                	dialog.cancel();
	
		                 } 	
	        		});
	                
	        
	        return builder.create();
		}

     
    @Override
    protected void onPause() {
	super.onPause();
    }
    
    /**
     * Reloads the stored alerts into BVBConfig.intents. If any exist, it cancels the alert
     * notification, renders every alert newest first and enables the clear button. With an empty
     * list the view is left as it was.
     */
    public void display_messages_if_active()
    {
    	// Retrieve all intents
      String message = "";
      String from = "";
  	try {
		// The in-memory list is replaced only when stored JSON longer than one character exists;
		// on a read error the current list is kept.
		BVBConfig.getIntents(getApplicationContext());
		
	} catch (StreamCorruptedException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
    	
    	if( BVBConfig.intents.size()>0 )
    	{
    		is_new_message = false;
        		
        		NotificationManager mNM = (NotificationManager) getSystemService(BVBConfig.ns);
            	// Cancel the notification
            	mNM.cancel(BVBConfig.NOTIFICATION_ID);	//cancel that's for sure its canceled
            	message = ""; 	
        		// Build the text from all stored intents, newest first
            	
        		for(int i=BVBConfig.intents.size()-1;i>=0;i--)
        		{
        			try
        			{
	        			// The loop runs from the last element, the newest, down to index 0, so the
	        			// sender label ends up showing the sender of the oldest alert, the last
	        			// one visited.
	        			IntentData intdata = BVBConfig.intents.elementAt(i);
	
		    			from = intdata.getFrom();
		    			String wholeMessage = intdata.getMessage();	   
		    			message+=formatMessage(wholeMessage,intdata.getTimeStamp());
		    			
        			}
        			catch (ArrayIndexOutOfBoundsException e)
        			{
        								
        				// Setting i to 0 lets the loop's decrement end it after an out-of-range
        				// read.
        				i=0;
        			}
        			
        		}
        		  		
                TextView rxServer = (TextView)findViewById(R.id.rx_server);
        		rxServer.setText(Html.fromHtml("<font color=#0066CC>sender: "+from+"</font"));
        		
        		// Replace all \n with <br>
        		message = message.replaceAll("\n", "<br>");
        		// Images referenced in the HTML are resolved through the app's ImageGetter.
        		ImageGetter ig = new ImageGetter( getApplicationContext() );
        		tv.setText(Html.fromHtml(message, ig, null));
        					        		
        		final Button clearButton = (Button)findViewById(R.id.Button01);
        		clearButton.setEnabled(true);
        		

        		
    	}
    	
     	
    }
    
    @Override
    protected void onResume() 
    {	    	
    	super.onResume();
    	display_messages_if_active();

    }
    
    @Override    
    public void onWindowFocusChanged(boolean hasFocus) {      
        if (hasFocus) 
        {            
        	is_active=true;       
        } 
        else
        {            
        	is_active=false;        
        } 
        
    }    
    
    /**
     * Pairs each message part with a time stamp by position, after splitting both strings on the
     * separator. Example: msg "a~b~c" with timeStamps "t1~t2" gives
     * "t1<br>a<br>t2<br>b<br>t2<br>c<br>", reusing the last time stamp once the stamps run out.
     */
    private String formatMessage( String msg, String timeStamps )
    {
    	//TODO:: format all message inside a String array 
    	
    	String ret = "";
    	List<String> times = new ArrayList<String>();
    	StringTokenizer st1 = new StringTokenizer(timeStamps, BVBConfig.MESSAGE_SEPARATOR);
    	while (st1.hasMoreTokens())
    	{
    		times.add(st1.nextToken());
    	}
    	st1 = new StringTokenizer(msg, BVBConfig.MESSAGE_SEPARATOR);
    	int index = 0;
    	while (st1.hasMoreTokens())
    	{
    		// Math.min caps the index at the last time stamp.
    		ret+= times.get(Math.min(index++, times.size()-1))+"<br>"+st1.nextToken() + "<br>";
    	}
    	    	
    	return ret;
    }

	

}
