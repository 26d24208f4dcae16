/*
 * Reports that saving a new post failed, giving a cause from the two-value FailureCause enum along
 * with a message string.
 */
package elritec.apps.oneminute.events;

public class NewPostSaveFailureEvent {

    public static enum FailureCause {
        EXPIRED,
        UNKNOWN
    }

    private final FailureCause cause;
    private final String message;

    public NewPostSaveFailureEvent(FailureCause cause, String message) {
        this.cause = cause;
        this.message = message;
    }

    public FailureCause getCause() {
        return cause;
    }

    public String getMessage() {
        return message;
    }
}
