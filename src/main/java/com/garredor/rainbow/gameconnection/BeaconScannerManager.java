/*
 * Tracks a search list of beacons with the AltBeacon library. Each wrapper's region is monitored,
 * enter and exit events maintain a visible list, and a closest list of at most three beacons is
 * derived from it by sorting. Creating the BeaconManager binds this object as consumer, and
 * monitoring of the search list starts in onBeaconServiceConnect, so monitoring calls made before
 * then only touch the search list. Ranging is switched on only while more than three beacons are
 * visible, to get the distances needed to pick the closest ones. Region callbacks edit the lists
 * directly, while delegate notifications are posted to each delegate's own Handler; GetInstance
 * hands out one shared instance.
 */
package com.garredor.rainbow.gameconnection;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garredor.rainbow.gameconnection.model.BeaconWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconScannerManager implements BeaconConsumer, MonitorNotifier, RangeNotifier
{	
	/**
	 * Supplies the Handler that delegate callbacks are posted to, so delegate methods run on that
	 * Handler's thread and not inside the region callback.
	 */
	public interface HandlerProvider
	{
		public Handler getHandler();
	}
	
	/**
	 * Main listener: it receives list updates, zone entries and exits, scanning start and stop,
	 * and requests for Bluetooth or location authorization.
	 */
	public interface BeaconScannerManagerDelegate extends HandlerProvider
	{
		public void beaconListUpdated(BeaconScannerManager scannerManager, ArrayList<BeaconWrapper> visibleBeaconList);
		public void enteredBeaconZone(BeaconScannerManager scannerManager, BeaconWrapper beacon);
		public void exitedBeaconZone(BeaconScannerManager scannerManager, BeaconWrapper beacon);
		public void startedBeaconScanning(BeaconScannerManager scannerManager);
		public void stoppedBeaconScanning(BeaconScannerManager scannerManager);
		public void requestBluetoothActivation(BeaconScannerManager scannerManager);
		public void requestBeaconScannerAuthorization(BeaconScannerManager scannerManager);
	}
	
	/**
	 * Listener for system notifications. It hears about entries only when no main delegate is set,
	 * but it hears about every exit.
	 */
	public interface BeaconScannerNotificationsDelegate extends HandlerProvider
	{
		public void shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager scannerManager, BeaconWrapper beacon);
		public void shouldRemovedNotificationForExitedBeacon(BeaconScannerManager scannerManager, BeaconWrapper beacon);
	}
	
	/**
	 * Maximum size of the closest list; once more beacons than this are visible, ranging is
	 * started so they can be ranked by distance.
	 */
	private static final int CLOSEST_BEACON_COUNT = 3;
	private BeaconManager _beaconManager=null;
	/**
	 * Set once the beacon service connects and never cleared in this class; region operations are
	 * skipped until it is set.
	 */
	private boolean _isServiceConnected;
	private BeaconScannerNotificationsDelegate _notificationsDelegate;
	/**
	 * Beacons whose region was entered and not yet exited or removed. It holds no duplicates,
	 * because didEnterRegion checks before adding.
	 */
	private ArrayList<BeaconWrapper> _visibleBeaconList = new ArrayList<BeaconWrapper>(5);
	/**
	 * Replaced by a new sorted list on each visible-list change, so a reference returned by
	 * getClosestBeaconList is a snapshot.
	 */
	private ArrayList<BeaconWrapper> _closestBeaconList = new ArrayList<BeaconWrapper>(CLOSEST_BEACON_COUNT);
	private Context _appContext;
	/**
	 * Records whether startRangingBeacons or stopRangingBeacons was called last.
	 */
	private boolean _isRanging;
	private BeaconScannerManagerDelegate _delegate;
	/**
	 * Beacons to monitor; null until setBeaconList receives a non-empty list.
	 */
	private ArrayList<BeaconWrapper> _searchBeaconList;
	private static BeaconScannerManager s_instance;
	
	public ArrayList<BeaconWrapper> getVisibleBeaconList()
	{
		return _visibleBeaconList;
	}
	
	public ArrayList<BeaconWrapper> getClosestBeaconList()
	{
		return _closestBeaconList;
	}
	public int getClosestBeaconCount()
	{
		return _closestBeaconList.size();
	}
	
	public boolean hasVisibleBeacons()
	{
		return !_visibleBeaconList.isEmpty();
	}
	
	
	
	private BeaconScannerManager(@NonNull Context appContext) 
	{
		_isServiceConnected = false;
		_appContext = appContext;
	}
	
	/**
	 * True when the wrapper, matched by equals, is among the up to three closest visible beacons.
	 */
	public boolean isBeaconCloseEnough(BeaconWrapper beacon)
	{
		return _closestBeaconList.contains(beacon);
	}
	
	public void setNotificationsDelegate(BeaconScannerNotificationsDelegate delegate)
	{
		_notificationsDelegate = delegate;
	}
	
	
	
	/**
	 * Creates the shared instance on the first call with a non-null context; a call with a null
	 * context before that returns null.
	 */
	public static synchronized BeaconScannerManager GetInstance(Context applicationContext)
	{
		if(s_instance == null && applicationContext != null)
		{
			s_instance = new BeaconScannerManager(applicationContext);
		}
		
		return s_instance;
	}

	/**
	 * The new delegate receives the current visible list at once, on the caller's thread and
	 * without a copy. Passing null stops later posted callbacks.
	 */
	public void setDelegate(BeaconScannerManagerDelegate delegate) 
	{
		this._delegate = delegate;
		
		if(_delegate != null)
		{
			_delegate.beaconListUpdated(this, _visibleBeaconList);
		}
	}
	
	/**
	 * Reports the service connection flag, not whether any region is being monitored.
	 */
	public boolean isScanning()
	{
		return _isServiceConnected;
	}
	
	/**
	 * Creates the library manager lazily. The first call also binds this consumer, which later
	 * leads to onBeaconServiceConnect.
	 */
	private synchronized BeaconManager getBeaconManager()
	{
		if(_beaconManager ==null)
		{
			Log.w("BEACON", "creatingBeaconManager");
			
			_beaconManager = BeaconManager.getInstanceForApplication(_appContext);
			
			// Registers a parser with this layout so that frames matching it are detected.
			_beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			
			_beaconManager.bind(this);
		}
		
		return _beaconManager;
	}
	
	/**
	 * Maps a region back to its wrapper by comparing the wrapper id, as text, with the region's
	 * unique id, ignoring case. It returns the first match, or null when there is no search list
	 * or no match.
	 */
	private BeaconWrapper getBeaconForRegion(Region region)
	{
		BeaconWrapper beacon = null;
		
		if(_searchBeaconList != null)
		{
			int beaconCount = _searchBeaconList.size();
			
			for(int beaconIndex = 0;beacon == null && beaconIndex < beaconCount; ++beaconIndex)
			{
				BeaconWrapper testedBeacon = _searchBeaconList.get(beaconIndex);
				
				if((testedBeacon.getId() + "").equalsIgnoreCase(region.getUniqueId()))
				{
					beacon = testedBeacon;
				}
			}
		}
		
		return beacon;
	}

	/**
	 * Keeps only the first beacon ranged in the region as the wrapper's physical beacon, which
	 * supplies the distance used for sorting, then rebuilds the closest list.
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) 
	{
		BeaconWrapper beacon = getBeaconForRegion(region);
		
		if(beacon != null && !collection.isEmpty())
		{
			beacon.setPhysicalBeacon(collection.iterator().next());
		}
		
		visibleBeaconListChanged();		
	}

	/**
	 * Stops ranging and monitoring of any region left from an earlier binding and installs this
	 * object as both notifiers. It marks the service connected before starting monitoring, because
	 * startMonitoringBeacons does nothing while unconnected.
	 */
	@Override
	public void onBeaconServiceConnect() 
	{
		BeaconManager beaconManager = getBeaconManager();
		
		Collection<Region> previousRegions = getBeaconManager().getMonitoredRegions();
		
		for(Region oldRegion : previousRegions)
		{
			try 
			{
				beaconManager.stopRangingBeaconsInRegion(oldRegion);
				beaconManager.stopMonitoringBeaconsInRegion(oldRegion);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		beaconManager.setMonitorNotifier(this);
		beaconManager.setRangeNotifier(this);
		
		_isServiceConnected = true;

    	startMonitoringBeacons();
	}

	@Override
	public Context getApplicationContext() 
	{
		return _appContext;
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) 
	{
		_appContext.unbindService(serviceConnection);
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) 
	{
		return _appContext.bindService(intent, serviceConnection, flags);
	}

	@Override
	public void didEnterRegion(Region region) 
	{
		Log.w ("BEACON","didEnterRegion : " + region.toString());
		
		final BeaconWrapper beacon = getBeaconForRegion(region);
		
		// The beacon is null if the region is no longer in the search list, and already visible
		// when its region is entered again after monitoring restarted.
		if(beacon == null || _visibleBeaconList.contains(beacon))
		{
			return;
		}
		_visibleBeaconList.add(beacon);		
		// Entries go to the main delegate, and go to the notifications delegate only when no main
		// delegate is set.
		if(_delegate != null)
		{
			_delegate.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again because setDelegate(null) may run before the posted task does.
					if(_delegate!=null)
					{
						_delegate.enteredBeaconZone(BeaconScannerManager.this, beacon);
					}					
				}
			});
		}
		else if(_notificationsDelegate != null)
		{
			_notificationsDelegate.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					_notificationsDelegate.shouldDisplayNotificationForEnteredBeacon(BeaconScannerManager.this, beacon);
				}
			});
		}
		

		visibleBeaconListChanged();
	}
		
	@Override
	public void didExitRegion(Region region) 
	{
		Log.w ("BEACON","didExitRegion : " + region.toString());
		
		final BeaconWrapper beacon = getBeaconForRegion(region);
		_visibleBeaconList.remove(beacon);
		// Unlike entries, exits are posted to both delegates when both are set.
		if(_delegate != null)
		{
			_delegate.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if(_delegate!=null)
					{
						_delegate.exitedBeaconZone(BeaconScannerManager.this, beacon);
					}					
				}
			});
		}
		if(_notificationsDelegate != null)
		{
			_notificationsDelegate.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					_notificationsDelegate.shouldRemovedNotificationForExitedBeacon(BeaconScannerManager.this, beacon);
				}
			});

		}

		visibleBeaconListChanged();
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) 
	{
		Log.w ("BEACON","didDetermineStateForRegion : " + region.toString());
	}

	/**
	 * Ranges each searched region, but only when not already ranging, after the service connects,
	 * and when a search list exists.
	 */
	public void startRangingBeacons()
	{
		if(!_isRanging && _isServiceConnected && _searchBeaconList != null)
		{
			BeaconManager manager = getBeaconManager();
			
			try 
			{
				for(BeaconWrapper beacon : _searchBeaconList)
				{
					manager.startRangingBeaconsInRegion(beacon.get_region());
				}
			}
			catch (Exception ex) 
			{
				Log.e("BEACON", ex.getLocalizedMessage());
				
				ex.printStackTrace();
			}
		}
		
		_isRanging = true;
	}
	public void stopRangingBeacons()
	{
		if(_isRanging && _isServiceConnected && _searchBeaconList != null)
		{
			BeaconManager manager = getBeaconManager();
			
			try 
			{
				for(BeaconWrapper beacon : _searchBeaconList)
				{
					manager.stopRangingBeaconsInRegion(beacon.get_region());
				}
			}
			catch (Exception ex) 
			{
				Log.e("BEACON", ex.getLocalizedMessage());

				ex.printStackTrace();
			}
		}
		
		_isRanging = false;
	}
	
	/**
	 * When a delegate is set, asks it for location authorization on Android M and later if coarse
	 * location is not granted. It also asks for Bluetooth activation when the beacon manager
	 * reports Bluetooth unavailable.
	 */
	private void checkPermissions()
	{
		if(_delegate!=null)
		{
			// Android M Permission check 
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
				{ 
					if(_appContext.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
					{
						_delegate.requestBeaconScannerAuthorization(this);
					}
				}
				
				if(!getBeaconManager().checkAvailability())
				{
					_delegate.requestBluetoothActivation(this);
				}
			}
		}		
	}
	
	/**
	 * Does nothing without a non-empty search list. Before the service connects it only makes sure
	 * the manager exists and is bound, and onBeaconServiceConnect calls this method again once
	 * connected.
	 */
	public void startMonitoringBeacons()
	{
		if(_searchBeaconList!=null && !_searchBeaconList.isEmpty())
		{
			getBeaconManager();
			if(_isServiceConnected )
			{	
				
				for(BeaconWrapper beacon : _searchBeaconList)
				{
					startMonitoringBeacon(beacon);
				}
				if(_delegate!=null)
				{
					_delegate.startedBeaconScanning(this);
				}
			}
		}
	}
	
	/**
	 * Stops monitoring every searched region, then empties the visible list and announces the
	 * change. The rebuild that follows also stops ranging, since no beacon is visible.
	 */
	public void stopMonitoringBeacons()
	{
		Log.w("BEACON", "stopMonitoringBeacons");
		
		if(_isServiceConnected && _searchBeaconList != null)
		{
			BeaconManager manager = getBeaconManager();
			
			try 
			{
				for(BeaconWrapper beacon : _searchBeaconList)
				{
			    	manager.stopMonitoringBeaconsInRegion(beacon.get_region());
				}
			}
			catch (Exception ex) 
			{
				Log.e("BEACON", ex.getLocalizedMessage());
				
				ex.printStackTrace();
			}
	    	
	    	_visibleBeaconList.clear();

	    	if(_delegate != null)
			{
				_delegate.stoppedBeaconScanning(this);
			}
			visibleBeaconListChanged();
		}
	}

	/**
	 * Rebuilds the closest list from the visible list sorted by distance, switches ranging to
	 * match its size, then posts the visible list to the delegate.
	 */
	private void visibleBeaconListChanged() 
	{
		_closestBeaconList = new ArrayList<BeaconWrapper>(_visibleBeaconList);
		
		Collections.sort(_closestBeaconList, new Comparator<BeaconWrapper>() 
		{
		@Override
		public int compare(BeaconWrapper lhs, BeaconWrapper rhs) 
		{
			Beacon leftHandBeacon = lhs.getPhysicalBeacon();
			Beacon rightHandBeacon = rhs.getPhysicalBeacon();
			
			int result = 0;
			
			// A wrapper without a ranged physical beacon has no distance and sorts after those
			// that have one.
			if(leftHandBeacon == null)
			{
				result = 1;
			}
			else if(rightHandBeacon == null)
			{
				result = -1;
			}
			else
			{
				//Sort using distance.
			    result = Double.compare(leftHandBeacon.getDistance(), rightHandBeacon.getDistance());	
			}
			
		    return result;
			}
		});
		// Example: with 5 visible beacons, ranging starts and the 3 nearest are kept. With 2,
		// ranging stops and both stay, in sorted order.
		if(_closestBeaconList.size()>CLOSEST_BEACON_COUNT)
		{
			startRangingBeacons();
			_closestBeaconList = new ArrayList<BeaconWrapper>(_closestBeaconList.subList(0, CLOSEST_BEACON_COUNT));
		}
		else
		{
			stopRangingBeacons();
		}
		
		if(_delegate != null)
		{
			_delegate.getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					if(_delegate!=null)
					{
						// The delegate gets a copy, as region callbacks keep changing the visible list.
						_delegate.beaconListUpdated(BeaconScannerManager.this, new ArrayList<BeaconWrapper>(_visibleBeaconList));
					}
				}
			});
		}
	}

	/**
	 * Needs an existing search list, which setBeaconList creates before its first add. The manager
	 * is created first so binding starts even when monitoring must wait for the connection.
	 */
	public void addNewBeaconToSearch(BeaconWrapper newBeacon)
	{
		getBeaconManager();

		_searchBeaconList.add(newBeacon);
		
		startMonitoringBeacon(newBeacon);
	}

	/**
	 * Stopping before starting restarts monitoring of a region that may already be monitored; a
	 * repeated entry for a visible beacon is then ignored by didEnterRegion. Before connection
	 * this does nothing, and onBeaconServiceConnect starts all regions later.
	 */
	private void startMonitoringBeacon(BeaconWrapper newBeacon)
	{
		if(_isServiceConnected)
		{
			BeaconManager manager = getBeaconManager();

			try 
			{
				manager.stopMonitoringBeaconsInRegion(newBeacon.get_region());
				manager.startMonitoringBeaconsInRegion(newBeacon.get_region());
			}
			catch (Exception e) 
			{
				Log.e("Beacon", e.getLocalizedMessage());

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The region is stopped only once connected; before that, nothing was started for it, so
	 * removing it from the list is enough.
	 */
	public void removeBeaconFromSearch(BeaconWrapper beaconToRemove)
	{
		_searchBeaconList.remove(beaconToRemove);
		
		if(_isServiceConnected)
		{
			try 
			{
				getBeaconManager().stopRangingBeaconsInRegion(beaconToRemove.get_region());
				getBeaconManager().stopMonitoringBeaconsInRegion(beaconToRemove.get_region());
			} 
			catch (Exception e) 
			{
				Log.e("Beacon", e.getLocalizedMessage());

				e.printStackTrace();
			}
		}

		// No exit comes once its monitoring stops, so a visible beacon leaves the lists here.
		if(_visibleBeaconList.remove(beaconToRemove))
		{
			visibleBeaconListChanged();
		}
	}
	
	/**
	 * Stops all ranging and monitoring and drops the search list, so the next setBeaconList call
	 * takes its first-list branch.
	 */
	private void emptyBeaconList()
	{
		stopRangingBeacons();
		stopMonitoringBeacons();
		
		_searchBeaconList = null;
	}

	/**
	 * Covers three cases: an existing non-empty search list is synced with the new one, a first
	 * non-empty list is added beacon by beacon, and otherwise scanning is stopped.
	 */
	public void setBeaconList(ArrayList<BeaconWrapper> newBeaconList)
	{
		if(_searchBeaconList != null && _searchBeaconList.size()>0)
		{
			Log.w("BEACON", "syncing new beacon list with " + newBeaconList.size() + " beacons with previous one");
			
			// Only advance when the beacon is kept, since removal shifts the following ones down
			int i = 0;
			// Example: search list [A, B, C] and new list [B, D]. A is removed at index 0, B is
			// kept and the index moves to 1, C is removed, then the loop below adds D, leaving [B,
			// D].
			while(i < _searchBeaconList.size())
			{
				BeaconWrapper existingBeacon =  _searchBeaconList.get(i);
				
				if(!newBeaconList.contains(existingBeacon))
				{
					removeBeaconFromSearch(existingBeacon);
				}
				else
				{
					++i;
				}
			}
			
			for(BeaconWrapper newBeacon : newBeaconList)
			{
				if(!_searchBeaconList.contains(newBeacon))
				{
					addNewBeaconToSearch(newBeacon);
				}
			}
		}
		else if(newBeaconList!=null && newBeaconList.size()>0)
		{
			// The list must exist before addNewBeaconToSearch appends to it.
			_searchBeaconList = new ArrayList<BeaconWrapper>(newBeaconList.size());
			
			Log.w("BEACON", "receiving search beacon list with " + newBeaconList.size() + " beacons");

			for(BeaconWrapper newBeacon:newBeaconList)
			{
				addNewBeaconToSearch(newBeacon);
			}
		}
		else
		{
			stopRangingBeacons();
			stopMonitoringBeacons();
		}

	}	
}
