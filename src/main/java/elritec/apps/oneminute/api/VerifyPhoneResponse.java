/*
 * Its id has the same long type that confirmPhonePin sends with the pin.
 */
package elritec.apps.oneminute.api;

public class VerifyPhoneResponse {

    public long id;
}
