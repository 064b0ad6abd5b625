// Stand-in for Play services' PendingResult (com.google.android.gms.common.api), which this build does
// not ship: the stand-in results are known at once and given to the callback as it is set.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
