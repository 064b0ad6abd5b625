// Stand-in for Play services' Result (com.google.android.gms.common.api), which this build does not
// ship: the outcome a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
