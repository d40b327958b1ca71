package com.google.android.gms.common;

/** Stand-in for Google Play services' exception of the same name (services present but in need of repair). */
public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
    }
}
