/*
 * Holds the sent flag parsed from the sendTextMessage reply.
 */
package elritec.apps.oneminute.api;

public class SendTextMessageResponse {
    public boolean sent;
}
