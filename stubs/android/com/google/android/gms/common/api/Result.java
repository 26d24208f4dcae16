// Stand-in for Google Play services (a device service no machine here has; the library is not
// served): the outcome of a Play services call.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
