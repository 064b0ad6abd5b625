// Stand-in for Play services' LocationSettingsStates (com.google.android.gms.location), which this
// build does not ship: the app only holds it.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
