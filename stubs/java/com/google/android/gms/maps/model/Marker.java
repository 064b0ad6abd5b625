// Stand-in for the Maps API's Marker (com.google.android.gms.maps.model), which this build does not
// ship. The stand-in GoogleMap makes the markers and carries out remove() and the info window.
package com.google.android.gms.maps.model;

/**
 * Abstract here, unlike the Maps API's Marker, which is final.
 */
public abstract class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    protected Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** For tests: the marker's image, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public abstract void showInfoWindow();

    public abstract boolean isInfoWindowShown();

    public abstract void remove();
}
