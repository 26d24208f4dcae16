package elritec.apps.oneminute.animation;

import android.view.animation.Animation;

/**
 * AnimationListener with empty methods, so subclasses override only the ones they need.
 */
public class DefaultAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
