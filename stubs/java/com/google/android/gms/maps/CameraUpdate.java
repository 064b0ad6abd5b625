// Stand-in for the Maps API's CameraUpdate (com.google.android.gms.maps), which this build does not
// ship: a move of the map camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera position after this move from the current one. */
    abstract CameraPosition apply(CameraPosition current);
}
