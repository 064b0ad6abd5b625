// Stand-in for Play services' Api (com.google.android.gms.common.api), which this build does not
// ship: only names an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
