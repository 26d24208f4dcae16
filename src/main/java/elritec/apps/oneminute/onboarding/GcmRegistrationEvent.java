package elritec.apps.oneminute.onboarding;

/**
 * Posted on EventBus when sending the GCM token to the server succeeded or failed.
 */
public class GcmRegistrationEvent {

    public final boolean success;

    public GcmRegistrationEvent(boolean success) {
        this.success = success;
    }
}
