package com.garredor.rainbow.gameconnection.model;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * Pairs a beacon record from the API with the physical beacon seen by the scanner; the physical
 * one stays null until setPhysicalBeacon is called.
 */
public class BeaconWrapper {
    private com.garredor.rainbow.api.types.Beacon _beacon;
    private Beacon _physicalBeacon;
    private Region _region;

    public BeaconWrapper(com.garredor.rainbow.api.types.Beacon beacon) {
        this._beacon = beacon;
    }

    public Region get_region() {
        if (_region == null) {
            // Built lazily once and cached, so later changes to the record's id or uuid are not
            // reflected. The region is keyed by the record id and matches on the UUID only, any
            // major and minor.
            _region = new Region("" + _beacon.getId(), Identifier.parse(_beacon.getUuid()), null, null);
        }
        return _region;
    }

    public void setPhysicalBeacon(Beacon physicalBeacon) {
        _physicalBeacon = physicalBeacon;
    }

    public int getId(){
        return _beacon.getId();
    }

    public int getLinkedElementId() {
        return _beacon.getLinkedElementId();
    }

    public String getTitle() {
        return _beacon.getTitle();
    }

    public String getImageUrl() {
        return _beacon.getImageUrl();
    }

    public String getInternalLink() {
        return _beacon.getInternalLink();
    }

    public Beacon getPhysicalBeacon() {
        return _physicalBeacon;
    }

    /**
     * Two wrappers of the same beacon record are equal: the scanner keeps the beacons it already
     * watches across list refreshes and finds them by record id, as its regions are keyed.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BeaconWrapper && ((BeaconWrapper) other).getId() == getId();
    }

    @Override
    public int hashCode() {
        return getId();
    }
}
