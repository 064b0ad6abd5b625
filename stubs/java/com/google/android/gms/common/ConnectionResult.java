// Stand-in for Play services' ConnectionResult (com.google.android.gms.common), which this build does
// not ship: the stand-in services always answer SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
