/*
 * Immutable holder of one muted flag, read through getMuted.
 */
package elritec.apps.oneminute.api;

public class MuteState {
    private final boolean muted;

    public MuteState(boolean muted) {
        this.muted = muted;
    }

    public boolean getMuted() {
        return muted;
    }
}
