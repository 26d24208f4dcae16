/*
 * Hides the given view with View.GONE, so it takes no layout space, when the animation ends; the
 * other callbacks are inherited.
 */
package elritec.apps.oneminute.animation;

import android.view.View;
import android.view.animation.Animation;

public class HideOnEndAnimationListener extends DefaultAnimationListener {

    private final View view;

    public HideOnEndAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

}
