package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (a host program's service, not served as a
 * library that runs here): only the status code the code reads.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
