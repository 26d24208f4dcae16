// Stand-in for Google Play services (a device service no machine here has; the library is not
// served): the result code of a connection to Play services.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
