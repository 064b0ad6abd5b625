// Stand-in for AltBeacon's BeaconParser (org.altbeacon.beacon), which this build does not ship: the
// stand-in radio gets beacons ready-made, so there is no advertisement to parse.
package org.altbeacon.beacon;

public class BeaconParser {

    public BeaconParser setBeaconLayout(String layout) {
        return this;
    }
}
