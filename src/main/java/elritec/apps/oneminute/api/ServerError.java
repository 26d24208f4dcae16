/*
 * Pairs a tag with a message, both read from JSON.
 */
package elritec.apps.oneminute.api;

public class ServerError {

    public String tag;
    public String message;
}
