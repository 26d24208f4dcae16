// Stand-in for Google Play services (a device service no machine here has; the library is not
// served): names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
