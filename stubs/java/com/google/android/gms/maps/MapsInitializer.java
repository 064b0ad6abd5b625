// Stand-in for the Maps API's MapsInitializer (com.google.android.gms.maps), which this build does not
// ship: the stand-in map needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
