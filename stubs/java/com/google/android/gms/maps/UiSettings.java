// Stand-in for the Maps API's UiSettings (com.google.android.gms.maps), which this build does not
// ship: the stand-in map shows no controls, so the settings are accepted and dropped.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
