// Stand-in for AltBeacon's RangeNotifier (org.altbeacon.beacon), which this build does not ship: told
// the beacons seen in a ranged region.
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
