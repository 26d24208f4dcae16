// Stand-in for the Fabric SDK (not served by any registry): Fabric.with takes the kits and sets
// nothing up; no service is contacted.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
