// Stand-in for Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which this build does
// not ship: registering gives a made-up token instead of asking the messaging servers.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** A new random registration token on each call. */
    public String register(String... senderIds) throws IOException {
        return "stand-in-" + UUID.randomUUID();
    }
}
