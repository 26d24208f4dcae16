/*
 * Holds one error string, the plain shape of an error reply.
 */
package elritec.apps.oneminute.api;

public class DefaultErrorResponse {
    public String error;
}
