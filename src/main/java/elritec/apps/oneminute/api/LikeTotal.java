package elritec.apps.oneminute.api;

/**
 * Total number of likes the user's posts have obtained.
 */
public class LikeTotal {
    private final int total;

    public LikeTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }
}
