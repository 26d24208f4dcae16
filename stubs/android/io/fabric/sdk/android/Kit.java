// Stand-in for the Fabric SDK (not served by any registry): the common base of the kits handed to
// Fabric.with (Crashlytics, TwitterCore, Digits).
package io.fabric.sdk.android;

public abstract class Kit {
}
