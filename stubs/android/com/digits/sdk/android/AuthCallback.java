// Stand-in for Digits (Fabric phone sign-in, discontinued, not served by any registry): the sign-in
// callback type, used only as a field type by the app.
package com.digits.sdk.android;

public interface AuthCallback {
}
