/*
 * Wraps the link string returned by getReferralLink.
 */
package elritec.apps.oneminute.api;

public class Referral {

    private final String link;

    public Referral(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
