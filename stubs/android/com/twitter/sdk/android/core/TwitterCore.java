// Stand-in for the Twitter Kit (Fabric, not served by any registry): a kit that keeps its auth
// config; no sign-in service is contacted.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
