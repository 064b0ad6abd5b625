package com.garredor.rainbow.gameconnection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

/**
 * Wraps LocationManager so one request reports a single outcome: a fresh fix from GPS or network,
 * or, once the timeout passes, the newest last-known fix, or couldntFindLocation when there is
 * none.
 */
public class MyLocation {
    // timer handler (to treat timeouts)
    Handler timer1;
    // System service providing location hardware accesss
    LocationManager lm;

    // Location Provider status variables
    boolean gps_enabled=false;
    /**
     * These flags persist across calls, so a provider disabled since the previous call stays true
     * unless its check runs again and returns false.
     */
    boolean network_enabled=false;

    // Customisation options
    // - The provider we will use
    boolean _shouldUseGPS = true;
    /**
     * Turning a provider off here skips its check entirely, leaving its enabled flag at whatever
     * value it already holds.
     */
    boolean _shouldUseNetwork = true;
    // - How long to wait for a new location before defaulting to the last known one
    int _timeoutBeforeUsingPreviousLocation = 20000;
    // - The minimum time interval for notifications, in milliseconds
    //      This field is only used as a hint to conserve power, and actual time
    //      between location updates may be greater or lesser
    private int _minLocationUpdateDelay = 0;
    // - The minimum distance interval for notifications, in meters.
    private int _minLocationUpdateDistance = 0;
    // - Should keep updating location even when we have got one; off, so that one request
    //   reports a single outcome and then unregisters its listeners.
    private boolean _shouldKeepUpdating = false;

    // The implementor of this protocol will be notified when a location is available
    LocationResult locationResult;
    // delayed task falling back to the last known location if no new one arrives in time
    private GetLastLocation _getLastLocationTask;

    public interface LocationResult {
        // called when we got the location. The provider used to retrieve the location
        // is also given for reference (can be either "gps" or "network"
        void gotLocation(
                Location location,
                String providerUsed
        );

        // called when we got no reply after a given time
        void couldntFindLocation();
}

    // called when starting location retrieval
    // returns true when we can retrieve a location, false if we can't
    // a 'gotLocation' or 'couldntFindLocation' callback will be received according to the result
    public boolean getLocation(
            Context c,
            LocationResult result
    )
    {
        // The result is replaced on every call, so listeners and the fallback task report to the
        // most recent caller, even for updates requested earlier.
        locationResult = result;
        if(lm == null) {
            lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }

        // Check if GPS and network providers are enabled
        // exceptions will be thrown if provider is not permitted.
        if(_shouldUseGPS) {
            try {
                // A disabled GPS only prompts the user; the request continues with the network
                // provider if that one is available.
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if(!gps_enabled)
                {
                    // notify user
                    askToEnableGPS(c);
                }
            } catch (Exception ex) {
            }
        }

        if(_shouldUseNetwork) {
            try {
                // An exception from the provider check is swallowed, so the flag keeps its earlier
                // value rather than becoming false.
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
        }

        // don't start listeners if no providers
        if(!gps_enabled && !network_enabled)
            return false;

        // register location listener for each provider
        if(gps_enabled) {
            lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    getMinLocationUpdateDelay(),
                    getMinLocationUpdateDistance(),
                    locationListenerGps
            );
        }
        if(network_enabled) {
            lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    getMinLocationUpdateDelay(),
                    getMinLocationUpdateDistance(),
                    locationListenerNetwork
            );
        }

        // A timeout of zero or less posts no fallback task, so couldntFindLocation can never be
        // reported and timer1 may still be null when a listener fires.
        if( _timeoutBeforeUsingPreviousLocation > 0) {
            // schedule a delayed look for location that will be canceled if we have location updates
            timer1 = new Handler();
            // The task is stored so that the first fresh fix from either listener can remove
            // exactly this posted callback.
            _getLastLocationTask = new GetLastLocation();
            // new Handler() binds to the calling thread's looper, so getLocation must run on a
            // thread that has one, such as the main thread.
            timer1.postDelayed(_getLastLocationTask, _timeoutBeforeUsingPreviousLocation);
        }

        return true;
    }

    /**
     * Displays an alert dialog to ask the user to enable GPS in its system parameters.
     *
     * @param c
     *            the context used to display the dialog
     */
    private void askToEnableGPS(final Context c) {
        // The dialog needs a context that can show windows, normally an Activity; it cannot be
        // dismissed by tapping outside it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        // set dialog message
        alertDialogBuilder
                .setMessage(c.getString(R.string.map_gps_disabledalert_title))
                .setCancelable(false)
                .setPositiveButton(c.getString(R.string.map_gps_disabledalert_enablebutton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opens the system location settings; the current request does not
                                // restart itself after the user returns.
                                c.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(c.getString(R.string.map_gps_disabledalert_cancelbutton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Called when no new location was received from any provider before the timeout
     */
    class GetLastLocation implements Runnable {
        @Override
        public void run() {
            Location net_loc=null, gps_loc=null;
            // No fresh fix came in time: the listeners are no longer needed.
            if(!_shouldKeepUpdating) {
                lm.removeUpdates(locationListenerGps);
                lm.removeUpdates(locationListenerNetwork);
            }
            if(gps_enabled)
                gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(network_enabled)
                net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            //if there are both values use the latest one
            if(gps_loc!=null && net_loc!=null){
                // Prefers the more recent fix by timestamp; on equal times the network fix wins.
                if(gps_loc.getTime()>net_loc.getTime())
                    locationResult.gotLocation(gps_loc, LocationManager.GPS_PROVIDER);
                else
                    locationResult.gotLocation(net_loc, LocationManager.NETWORK_PROVIDER);
                return;
            }

            if(gps_loc!=null){
                locationResult.gotLocation(gps_loc, LocationManager.GPS_PROVIDER);
                return;
            }
            if(net_loc!=null){
                locationResult.gotLocation(net_loc, LocationManager.NETWORK_PROVIDER);
                return;
            }
            locationResult.couldntFindLocation();
        }
    }

    /**
     * Every fix is forwarded. When continuous updates are off, the first fix unregisters both
     * listeners.
     */
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // cancel new positon test
            timer1.removeCallbacks(_getLastLocationTask);
            // return new location
            locationResult.gotLocation(location, LocationManager.GPS_PROVIDER);
            // unregister from updated if requested
            if(!_shouldKeepUpdating) {
                lm.removeUpdates(this);
                // The network listener is removed here as well, so a later network fix cannot
                // arrive after GPS has already answered.
                lm.removeUpdates(locationListenerNetwork);
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            // cancel new positon test
            timer1.removeCallbacks(_getLastLocationTask);
            // return new location
            locationResult.gotLocation(location, LocationManager.NETWORK_PROVIDER);
            // unregister from updated if requested
            if(!_shouldKeepUpdating) {
                lm.removeUpdates(this);
                // The GPS listener is removed as well, as the request has answered.
                lm.removeUpdates(locationListenerGps);
            }
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Get the minimum distance to move for location updates (see help of @setMinLocationUpdateDistance).
     */
    int getMinLocationUpdateDistance() {
        return _minLocationUpdateDistance;
    }

    /**
     * Set the minimum distance to move for location updates, in meters.
     */
    void setMinLocationUpdateDistance(int minLocationUpdateDistance) {
        this._minLocationUpdateDistance = minLocationUpdateDistance;
    }

    /**
     * Get the minimum time between location updates (see help of @setMinLocationUpdateDelay).
     */
    int getMinLocationUpdateDelay() {
        return _minLocationUpdateDelay;
    }

    /**
     * Set the minimum time between location updates.
     * To use when location updates should not be done each instant, but can consume less resources.
     *
     * All measurements are in milliseconds.
     *
     * This field is only used as a hint to conserve power, and actual time between location updates may be greater or lesser.
     */
    void setMinLocationUpdateDelay(int minLocationUpdateDelay) {
        this._minLocationUpdateDelay = minLocationUpdateDelay;
    }
}
