// Stand-in for Play services' LocationSettingsRequest (com.google.android.gms.location), which this
// build does not ship: the stand-in settings check passes whatever is asked.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
