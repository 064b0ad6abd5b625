// Stand-in for AltBeacon's Beacon (org.altbeacon.beacon), which this build does not ship: a beacon as
// the radio saw it. Tests make them with the public constructor and hand them to
// BeaconManager.simulateBeaconSeen/simulateBeaconLost. Two beacons with the same identifiers are the
// same beacon.
package org.altbeacon.beacon;

import java.util.Arrays;

public class Beacon {

    final Identifier id1;
    final Identifier id2;
    final Identifier id3;
    private final double distance;

    /** Identifiers as UUID, major, minor; the distance in metres. */
    public Beacon(Identifier id1, Identifier id2, Identifier id3, double distance) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }
        Beacon that = (Beacon) other;
        return Arrays.equals(new Object[]{id1, id2, id3}, new Object[]{that.id1, that.id2, that.id3});
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{id1, id2, id3});
    }
}
