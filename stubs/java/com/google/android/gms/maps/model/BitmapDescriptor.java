// Stand-in for the Maps API's BitmapDescriptor (com.google.android.gms.maps.model), which this build
// does not ship: a marker image. The stand-in map draws nothing; it only tells tests what the image came from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    /** For tests: what the image was made from, e.g. "hue 120.0", "path /x/icon.png", "bitmap". */
    public String getSource() {
        return source;
    }
}
