// Stand-in for the Maps API's BitmapDescriptor (com.google.android.gms.maps.model), which this build
// does not ship: an opaque marker image; the stand-in map draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
