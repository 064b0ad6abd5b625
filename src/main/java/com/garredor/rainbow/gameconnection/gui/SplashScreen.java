/*
 * Splash screen that shows the configured image and waits on a background thread for up to 2200
 * ms, in 100 ms steps, or until a tap. After the wait, redirect runs on the UI thread. If a link
 * came in the intent extras, the first redirect opens it and keeps the splash screen. The next
 * resume redirects at once and goes on to the main screen or the master-password gate, finishing
 * the splash screen.
 */
package com.garredor.rainbow.gameconnection.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.settings_management.UserSettings;
import com.garredor.rainbow.gameconnection.C2DMReceiver;
import com.garredor.rainbow.gameconnection.Constantes;
import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.Tools;
import com.garredor.rainbow.gameconnection.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.gameconnection.model.StatsManager.StatsManager;

public class SplashScreen extends Activity {
	public static String INTERNAL_LINK_TO_OPEN_EXTRA_KEY = "INTERNAL_LINK_TO_OPEN";

    /**
     * Volatile because onTouchEvent writes it on the UI thread while the splash thread reads it.
     */
    protected volatile boolean _active = true;
    protected int _splashTime = 2200; // time to display the splash screen in ms

    /**
     * Makes sure the link is opened only once, so the next redirect moves on.
     */
    private boolean _internalLinkWasOpened = false;
    private String _internalLink = null; 
    
    private boolean _hasAlreadyWaited = false;
    private Thread _splashThread = null;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
                
        Constantes.context = this;

        AppSettings appSettings = SettingsManager.GetInstance().getCurrentSettings();

        AsynchronousImageView imgV = (AsynchronousImageView) findViewById(R.id.splash_image);
    	imgV.loadImageFromURLString(appSettings.getSplashscreenImageUrl());
    	imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	Bundle extras = getIntent().getExtras();
    	
    	// getExtras returns null when the intent carries no extras.
    	if(extras != null){
    	    _internalLink = extras.getString(INTERNAL_LINK_TO_OPEN_EXTRA_KEY);
    	}
    	
    	C2DMReceiver.registerToPushNotification(this);
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // A touch-down clears _active, and the thread leaves its loop at its next wake, within
        // about 100 ms. Returning true consumes every touch event.
        if(evt.getAction() == MotionEvent.ACTION_DOWN)
        {
            _active = false;
        }
        return true;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

    	// A stats session is started only if none exists yet.
    	if(!StatsManager.statsSessionAlreadyExist(this)) {
    		StatsManager.onNewSession(this);
    	}
    }
    
    @Override 
    protected void onResume() {
        super.onResume();

        // A resume after the wait, such as returning from the opened link, redirects straight
        // away.
        if(_hasAlreadyWaited) {
        	redirect();
        }
        else if(_splashThread == null) {
            // thread for displaying the SplashScreen; a resume during the wait keeps the one running
	        _splashThread = new Thread() {
	            @Override
	            public void run() {
	                try {
	                    // Counts only while active. With no tap the loop runs 22 times of 100 ms
	                    // to reach 2200; a tap ends it early.
	                    int waited = 0;
	                    while(_active && (waited < _splashTime)) {
	                        sleep(100);
	                        if(_active) {
	                            waited += 100;
	                        }
	                    }
	                } catch(InterruptedException e) {
	                    // do nothing
	                } finally {                    	
	                	// Set and redirect called in finally, so an interrupted wait still moves
	                	// on. redirect runs on the UI thread, and not once the screen
	                	// was left.
	                	runOnUiThread(new Runnable() {
	                		@Override
	                		public void run() {
	                			_hasAlreadyWaited = true;
	                			if(!isFinishing()) redirect();
	                		}
	                	});
	                }
	            }
	        };
	        _splashThread.start();
        }
    }
    
    private void redirect() {
    	// The first redirect with a link opens it and leaves the splash screen alive; the
    	// following one takes the else branch.
    	if((_internalLink != null) && (_internalLinkWasOpened == false)) {
        	_internalLinkWasOpened = true;
        	
	        Tools.openWebPage(SplashScreen.this, _internalLink);
        }        
        else {
        	// Finishing first keeps the splash screen out of the back stack of the screen started
        	// next.
        	finish();

        	AppSettings appSettings = SettingsManager.GetInstance().getMainSettings();
        	UserSettings userSettings = SettingsManager.GetInstance().getUserSettings();

            Intent intent;
        	
        	// The main screen opens when no master password is set or the entered one matches it,
        	// ignoring case; otherwise the gatekeeper screen opens.
        	if(!appSettings.hasMasterPassword()
        	   || userSettings.getEnteredMasterPassword().equalsIgnoreCase(appSettings.getMasterPassword())
        	  )
        	{        	
	            intent = new Intent(SplashScreen.this, RainbowActivity.class);
        	}
            else {
	            intent = new Intent(SplashScreen.this, GatekeeperActivity.class);
	        }

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            
            startActivity(intent);
        }
    }
}
