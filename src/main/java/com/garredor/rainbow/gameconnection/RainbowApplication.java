/*
 * Sets up app-wide services when the process starts and turns beacon scanner events into system
 * notifications. onCreate registers this object as the foreground tracker's listener and as the
 * beacon scanner's notifications delegate. It also puts the API, the Realm cache, the system link,
 * default preferences and the locale into their singletons. Entering a beacon posts a
 * high-priority notification keyed by the beacon id, with two pending intents that open its page,
 * one also asking for speech on start. Leaving the beacon cancels the notification by that same
 * id, and returning to the foreground refreshes the settings file.
 */
package com.garredor.rainbow.gameconnection;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garredor.rainbow.api.retriever.ApiProtocol;
import com.garredor.rainbow.api.retriever.DataObjectManager;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.system_interfaces.SystemLink;
import com.garredor.rainbow.gameconnection.cache.RealmCacheManager;
import com.garredor.rainbow.gameconnection.gui.SplashScreen;
import com.garredor.rainbow.gameconnection.model.BeaconWrapper;
import com.garredor.rainbow.gameconnection.model.retriever.RainbowAPI;
import com.sjl.foreground.Foreground;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

public class RainbowApplication extends Application implements BeaconScannerManager.BeaconScannerNotificationsDelegate, Foreground.Listener {

    private Foreground.Binding _foregroundListenerBinding;
    private Handler _handler;
    private TreeMap<String, NotificationCompat> _currentNotifications;
    private TreeSet<String> _displayedBeaconNotifications;

    @Override
    public void onCreate() {
        super.onCreate();

        // set global static context
        Constantes.context = this;

        // Init foreground tool
        Foreground.init(this);
        // The binding is kept so that onTerminate can remove this listener again.
        _foregroundListenerBinding = Foreground.get().addListener(this);

        // Init the beacon manager
        BeaconScannerManager.GetInstance(getApplicationContext()).setNotificationsDelegate(this);

        // set app api info
        ApiProtocol.GetInstance().setApi(new RainbowAPI(this));

        // init realm database
        try {
            // Initialize Realm (just once per application)
            Realm.init(this);
            // With deleteRealmIfMigrationNeeded, a schema change discards the stored database
            // instead of needing a migration. If any Realm step throws, no cache manager is set
            // and startup carries on.
            RealmConfiguration config = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build();
            Realm.setDefaultConfiguration(config);

            // Set up cache manager
            DataObjectManager.GetInstance().setCacheManager(new RealmCacheManager());
        } catch (Exception ex) {
        }

        // Assign the system link
        SystemLink.GetInstance().setSystemLink(new AndroidSystemLink(getApplicationContext()));

        // update Settings with preferences
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // init the locale
        SettingsManager settingsManager = SettingsManager.GetInstance();
        Locale locale = Locale.getDefault();
        // Builds a language_country tag: French in France gives "fr_FR", and an empty country
        // gives "fr_".
        settingsManager.setLocale(locale.getLanguage() + "_" + locale.getCountry());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Clearing the field after unbinding makes a second call do nothing.
        if (_foregroundListenerBinding != null)
        {
            _foregroundListenerBinding.unbind();
            _foregroundListenerBinding = null;
        }
    }

    // BEACON DETECTION FUNCTIONS

    @Override
    public void shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager scanner, BeaconWrapper newBeacon) {
        Log.w("BEACON APP", "shouldDisplayNotificationForEnteredBeacon");

        // Localized notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(getString(R.string.beacon_notification_new_title))
                .setContentText(newBeacon.getTitle())
                .setPriority(Notification.PRIORITY_HIGH)
                .setVibrate(new long[] { 0, 500 } )
                .setColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());

        // The tap on the notification and the listen action use different request codes derived
        // from the beacon id, so both pending intents exist side by side.
        PendingIntent resultPendingIntent = buildMainBeaconIntent(newBeacon);

        notificationBuilder.setContentIntent(resultPendingIntent);

        // Action de lecture
        notificationBuilder.addAction(
                R.drawable.tts_play,
                "Ecouter",
                buildListenActionBeaconIntent(newBeacon)
        );

        // Build the notification
        Notification notification = notificationBuilder.build();

        // Display the notification
        int notificationId = newBeacon.getId();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The notification id is the beacon id, which shouldRemovedNotificationForExitedBeacon
        // reuses to cancel it. Entering the same beacon again replaces the shown notification
        // rather than adding another.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Builds the listen action: the same page intent as buildMainBeaconIntent plus the
     * TTS_ON_START extra. Its request code 2*id+1 is always odd, so beacon 7 gets 15 while its
     * main intent gets 14.
     */
    private PendingIntent buildListenActionBeaconIntent(BeaconWrapper newBeacon) {
        // Opens the beacon page and starts text-to-speech on start
        Intent openIntent = Tools.getIntentForUrl(this, newBeacon.getInternalLink());
        // setFlags replaces whatever flags the intent from Tools carried with just the read-URI
        // grant.
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.putExtra("TTS_ON_START", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(SplashScreen.class);
        stackBuilder.addNextIntent(openIntent);
        // Pending intents differing only by extras are one with FLAG_UPDATE_CURRENT, so each
        // beacon and each of its two actions has its own request code.
        return stackBuilder.getPendingIntent(2 * newBeacon.getId() + 1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the intent for a tap on the notification body, with the parent activities declared
     * for SplashScreen placed under the page in the back stack. It uses the even request code
     * 2*id, for example 14 for beacon 7.
     */
    private PendingIntent buildMainBeaconIntent(BeaconWrapper newBeacon) {
        Intent openIntent = Tools.getIntentForUrl(this, newBeacon.getInternalLink());
        // setFlags(0) clears every flag the intent came with from Tools.
        openIntent.setFlags(0);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashScreen.class);
        stackBuilder.addNextIntent(openIntent);
        return stackBuilder.getPendingIntent(2 * newBeacon.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void shouldRemovedNotificationForExitedBeacon(BeaconScannerManager scanner, BeaconWrapper exitedBeacon) {
        try {
            // Cancels by the same id used in notify; an error is only printed, so the scanner
            // callback returns normally.
            NotificationManagerCompat.from(this).cancel(exitedBeacon.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // USEFULL TOOLS

    public Handler getHandler() {
        // Created lazily on the main looper, so runnables posted through it run on the UI thread;
        // later calls return the same instance.
        if (_handler == null) {
            _handler = new Handler(getMainLooper());
        }
        return _handler;
    }

    /**
     * Each return of the app to the foreground refreshes the settings file through
     * SettingsManager.
     */
    @Override
    public void onBecameForeground() {
        // Mise à jour du fichier de paramètres de l'application
        SettingsManager.GetInstance().updateAppSettingsFile();
    }

    @Override
    public void onBecameBackground() {

    }
}
