// Stand-in for Digits (Fabric phone sign-in, discontinued, not served by any registry): a plain kit
// handed to Fabric.with.
package com.digits.sdk.android;

import io.fabric.sdk.android.Kit;

public class Digits extends Kit {
}
