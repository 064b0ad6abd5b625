// Stand-in for AltBeacon's Region (org.altbeacon.beacon), which this build does not ship: the beacons
// whose identifiers match the region's; a null identifier matches any. Regions are told apart by their
// unique id.
package org.altbeacon.beacon;

public class Region {

    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    boolean matches(Beacon beacon) {
        return (id1 == null || id1.equals(beacon.id1))
                && (id2 == null || id2.equals(beacon.id2))
                && (id3 == null || id3.equals(beacon.id3));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }
}
