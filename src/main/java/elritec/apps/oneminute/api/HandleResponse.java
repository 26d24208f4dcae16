/*
 * Carries a handle string and an error string as public fields.
 */
package elritec.apps.oneminute.api;

public class HandleResponse {
    public String handle;
    public String error;
}
