// Stand-in for the Maps API's Marker (com.google.android.gms.maps.model), which this build does not
// ship. The stand-in GoogleMap makes the markers and carries out remove() and the info window.
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    protected Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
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
        // The stand-in map draws no icons.
    }

    public abstract void showInfoWindow();

    public abstract boolean isInfoWindowShown();

    public abstract void remove();
}
