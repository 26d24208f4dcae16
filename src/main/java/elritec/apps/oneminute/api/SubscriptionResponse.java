/*
 * Holds the subscribe flag parsed from the subscribe reply.
 */
package elritec.apps.oneminute.api;

public class SubscriptionResponse {

    public boolean subscribe;
}
