// Stand-in for Google Play services location (a device service no machine here has; the library
// is not served): the location requests whose settings are to be checked. The stand-in's check
// asks only whether a location provider is on, so the requests are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
