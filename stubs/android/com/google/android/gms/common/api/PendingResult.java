// Stand-in for Google Play services (a device service no machine here has; the library is not
// served): a result that is handed to a callback once it is ready.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
