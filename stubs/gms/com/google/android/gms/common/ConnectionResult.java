/*
 * Stand-in for Google Play services' class com.google.android.gms.common.ConnectionResult
 * (not the real library). Holds the result code the app compares against.
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS here; the real class defines many more codes.
 */
public class ConnectionResult {

    /** The services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
