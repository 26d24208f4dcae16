package elritec.apps.oneminute.api;

/**
 * Total number of likes the user's posts have obtained.
 */
public class LikeTotal {
    private int total;

    public int getTotal() {
        return total;
    }
}
