// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. The app only
// declares a field of this type and never builds or calls one, so no members are needed.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
