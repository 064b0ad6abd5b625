// Stand-in for AltBeacon's BeaconManager (org.altbeacon.beacon), which this build does not ship. There
// is no Bluetooth scan: tests play the radio with simulateBeaconSeen/simulateBeaconLost, and the
// manager tells the notifiers about the monitored and ranged regions those beacons match. One manager
// serves the whole process, whatever context asks for it.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {

    private static BeaconManager instance;

    /**
     * Starts empty; AltBeacon's list starts with its own AltBeacon layout parser.
     */
    private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<Region>();
    private final Set<Region> regionsInside = new HashSet<Region>();
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
    private final Set<Beacon> seenBeacons = new LinkedHashSet<Beacon>();
    private MonitorNotifier monitorNotifier;
    private RangeNotifier rangeNotifier;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /** Connects the consumer: onBeaconServiceConnect() runs from the main looper, as a service binding would. */
    public void bind(final BeaconConsumer consumer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public boolean checkAvailability() {
        // Always true here; AltBeacon reports whether Bluetooth is on, or throws without Bluetooth
        // LE.
        return true;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public Collection<Region> getMonitoredRegions() {
        return new ArrayList<Region>(monitoredRegions);
    }

    /** A region starts outside; it is entered on the next simulateBeaconSeen of a matching beacon. */
    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        regionsInside.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    // ---- The stand-in radio, for tests ----

    /** The radio hears this beacon (again: its distance is updated). */
    public void simulateBeaconSeen(Beacon beacon) {
        seenBeacons.remove(beacon);
        seenBeacons.add(beacon);
        reportSeenBeacons();
    }

    /** The radio no longer hears this beacon (any beacon with the same identifiers). */
    public void simulateBeaconLost(Beacon beacon) {
        seenBeacons.remove(beacon);
        reportSeenBeacons();
    }

    /**
     * Tells the monitor notifier of each monitored region whose inside/outside state changed, then
     * the range notifier, for each ranged region, of the seen beacons it matches.
     */
    private void reportSeenBeacons() {
        for (Region region : new ArrayList<Region>(monitoredRegions)) {
            boolean inside = !matchingBeacons(region).isEmpty();
            if (inside != regionsInside.contains(region) && monitoredRegions.contains(region)) {
                if (inside) {
                    regionsInside.add(region);
                } else {
                    regionsInside.remove(region);
                }
                if (monitorNotifier != null) {
                    if (inside) {
                        monitorNotifier.didEnterRegion(region);
                    } else {
                        monitorNotifier.didExitRegion(region);
                    }
                    monitorNotifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
                }
            }
        }
        // Ranging is reported only on simulated changes; AltBeacon reports it every scan cycle.
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            if (rangeNotifier != null && rangedRegions.contains(region)) {
                rangeNotifier.didRangeBeaconsInRegion(matchingBeacons(region), region);
            }
        }
    }

    private List<Beacon> matchingBeacons(Region region) {
        List<Beacon> matches = new ArrayList<Beacon>();
        for (Beacon beacon : seenBeacons) {
            if (region.matches(beacon)) {
                matches.add(beacon);
            }
        }
        return matches;
    }
}
