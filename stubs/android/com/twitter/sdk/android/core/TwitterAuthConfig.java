// Stand-in for the Twitter Kit (Fabric, not served by any registry): the consumer key and secret
// handed to TwitterCore; no sign-in service uses them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
