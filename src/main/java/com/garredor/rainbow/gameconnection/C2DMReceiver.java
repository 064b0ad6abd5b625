/*
 * Handles push messaging through Google Cloud Messaging. registerToPushNotification obtains a new
 * registration id or reuses the stored one and passes it to the user settings. The receiver turns
 * incoming message broadcasts into system notifications that open SplashScreen. The id and the app
 * version it belongs to are stored as preferences, and they decide whether a call registers again
 * or only resends the stored id. Registration broadcasts and the data-handler callbacks cause no
 * action.
 */
package com.garredor.rainbow.gameconnection;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.gameconnection.gui.SplashScreen;
import com.garredor.rainbow.gameconnection.model.datatypes.RB_Data;
import com.garredor.rainbow.gameconnection.model.retriever.DataHandlerDelegate;
import com.garredor.rainbow.gameconnection.model.retriever.RB_DataRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class C2DMReceiver extends WakefulBroadcastReceiver implements DataHandlerDelegate
{
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Created on first use during a background registration and kept for later ones.
     */
    private static GoogleCloudMessaging _googleCloudMessaging;
    
    public C2DMReceiver()
	{			   
		super();
	}
    
    public static void registerToPushNotification(final Context c)
    {
    	final int appVersion = Tools.getAppVersion(c);
		String savedAppVersion = Tools.getPreferenceValueForKey("GCM_APP_VERSION", c);
		String registrationId = Tools.getPreferenceValueForKey("GCM_REGISTRATION_ID", c);

		// Missing preferences read "", never null: a first run registers because the stored app
		// version "" differs, as does a new app version; both are stored after a register.
		boolean shouldUpdateRegistrationKey = registrationId == null || (savedAppVersion != null && !savedAppVersion.equals("" + appVersion));
		
		if(shouldUpdateRegistrationKey)
		{
			// register blocks, so it runs off the calling thread. The id and version are stored
			// only after register and the handoff succeed; a failure is caught and nothing is
			// stored, so the next call tries to register again.
			AsyncTask registerTask = new AsyncTask() 
			{
				@Override
				protected Object doInBackground(Object[] params) 
				{
					String msg = "";
					
					try {
						if (_googleCloudMessaging == null) 
						{
							_googleCloudMessaging = GoogleCloudMessaging.getInstance(c);						
						}
	
						String newRegistrationId = _googleCloudMessaging.register(SENDER_ID);
						
						sendRegistrationIdToBackend(newRegistrationId);

						// Persist the regID - no need to register again.
						Tools.setPreferenceValue("GCM_REGISTRATION_ID", newRegistrationId, c);	
						Tools.setPreferenceValue("GCM_APP_VERSION", "" + appVersion, c);	

					}
					catch(Exception ex)
					{
						msg = "Error :" + ex.getMessage();
					}
					
					return msg;
				}
				
			};
			
			registerTask.execute(null, null, null);
		}
		else
		{
			// The stored id still matches this app version, so it is passed to the settings again
			// on each call.
			sendRegistrationIdToBackend(registrationId);
		}				
    }
    

	/**
	 * Null or empty ids are ignored; any other id is recorded as the push device with type
	 * "android_GCM".
	 */
	private static void sendRegistrationIdToBackend(String registrationId) 
	{
		if(registrationId != null && registrationId.length()>0)
		{
			System.out.println(registrationId);
		    SettingsManager.GetInstance().getUserSettings().setPushDevice(registrationId, "android_GCM");  
		}		
	}
    
    @Override
   	public void onReceive(Context context, Intent intent) 
   	{   
    	// The first context received is kept in Constantes for code that reads it from there.
    	if(Constantes.context == null)
        {
      	  Constantes.context = context;
        }
    	
    	// Dispatches on the action: registration broadcasts and incoming messages are handled, and
    	// other actions are ignored.
    	if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) 
    	{ 
	        handleRegistration(context, intent); 
    	}
    	else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
    	{ 
    		handleMessage(context, intent); 
    	}
   	}

   private void handleMessage(Context context, Intent intent) 
   { 
    
       // The message text comes from the "alert" extra and an optional in-app link from
       // "internalLink"; the link is passed to SplashScreen as an extra.
       String message = intent.getExtras().getString("alert"); 
       String internalLink = intent.getExtras().getString("internalLink");
       
       NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
       notifBuilder.setSmallIcon(R.mipmap.icon);
       notifBuilder.setContentTitle(context.getApplicationInfo().nonLocalizedLabel);
       notifBuilder.setContentText(message);
       notifBuilder.setAutoCancel(true);
      
      
       Intent notificationIntent = new Intent(context, SplashScreen.class);
       notificationIntent.putExtra(SplashScreen.INTERNAL_LINK_TO_OPEN_EXTRA_KEY,internalLink);
       // Setting the link as data makes intents with different links distinct, so
       // FLAG_UPDATE_CURRENT does not merge them; a message without a link opens the app alone.
       if (internalLink != null)
       {
           notificationIntent.setData(Uri.parse(internalLink));
       }
 
       // The back stack built from SplashScreen's declared parents makes Back from the opened
       // screen lead to those parents.
       TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
       stackBuilder.addParentStack(SplashScreen.class);
       stackBuilder.addNextIntent(notificationIntent);
       // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its
       // extras with this message's.
       PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
       notifBuilder.setContentIntent(resultPendingIntent);
 
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) System.currentTimeMillis() / 1000, notifBuilder.build());
   } 

   /**
    * Registration broadcasts end here with no effect.
    */
   private void handleRegistration(Context context, Intent intent) {} 
   
	/**
	 * None of the data-handler callbacks below does anything.
	 */
	@Override
	public void foundLocalCachedData(RB_Data localData,	RB_DataRequest dataRequest) {		
	}

	@Override
	public void downloadHasStartedForRequest(RB_DataRequest dataRequest) {		
	}

	@Override
	public void downloadHasSucceeded(RB_Data receivedData, RB_DataRequest dataRequest) {		
	}

	@Override
	public void downloadHasFailedWithMessage(String errMsg, RB_DataRequest dataRequest) {		
	}

	@Override
	public void downloadProgressChangedTo(float currentProgress, RB_DataRequest dataRequest) {		
	}


	@Override
	public void foundData(RB_Data data, RB_DataRequest dataRequest) {		
	}


	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data receivedData,	RB_DataRequest dataRequest) {		
	}
}
