// Stand-in for the Twitter Kit (Fabric, not served by any registry): a kit handed to Fabric.with;
// no sign-in service is contacted.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
