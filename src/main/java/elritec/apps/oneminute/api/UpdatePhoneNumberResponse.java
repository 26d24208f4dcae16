/*
 * Holds the phone value parsed from the updatePhoneNumber reply.
 */
package elritec.apps.oneminute.api;

public class UpdatePhoneNumberResponse {
    public String phone;
}
