/*
 * Carries the single verified flag of a PIN confirmation reply.
 */
package elritec.apps.oneminute.api;

public class ConfirmPinResponse {
    public boolean verified;
}
