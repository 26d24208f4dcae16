/*
 * A photo-sized onboarding panel that walks the user through a friend push. Tapping the handle
 * fades in a photo, then shows a ping guide, and a second later posts a local notification that
 * opens the camera. step tracks progress from STEP_INITIAL through STEP_ANIMATION_SHOW_IMG to
 * STEP_PING_HIM, and onMeasure forces the view to a photo's proportions.
 */
package elritec.apps.oneminute.onboarding;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.animation.DefaultAnimationListener;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.gcm.NotificationHelper;
import elritec.apps.oneminute.util.PhotoHeightUtils;

public class FriendPushOnboardingView extends LinearLayout {

    public static final int STEP_INITIAL = 0;
    public static final int STEP_ANIMATION_SHOW_IMG = 1;
    public static final int STEP_PING_HIM = 2;
    public static final int STEP_DONE = 3;

    private TextView messageView;
    private View image;
    /**
     * Current onboarding step; the click handler and proceedToPostedState read it to ignore calls
     * that come out of order.
     */
    private int step = STEP_INITIAL;

    public FriendPushOnboardingView(Context context) {
        this(context, null);
    }

    public FriendPushOnboardingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendPushOnboardingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.friend_push_onboarding_view, this, true);
        messageView = (TextView) findViewById(R.id.onboarding_text);
        image = findViewById(R.id.photo_image);
        findViewById(R.id.handle_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the handle starts the sequence only from the initial step.
                if (step == STEP_INITIAL) {
                    proceedToPostedState();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height is derived from the offered width, and both are set EXACTLY, so the panel
        // keeps photo size whatever the parent asks for.
        int heightSize = PhotoHeightUtils.getPhotoHeightPx(widthSize, false);
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    public void proceedToPostedState() {
        // Stops a restart while the fade-in runs. From STEP_PING_HIM, a direct call runs the
        // sequence again.
        if (step == STEP_ANIMATION_SHOW_IMG) {
            // Animation is in progress
            return;
        }
        step = STEP_ANIMATION_SHOW_IMG;
        messageView.setText("");
        image.setVisibility(View.VISIBLE);
        image.setAlpha(1f);
        // Fades from 10% to full opacity over 700 ms.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
        fadeInAnimation.setDuration(700);
        fadeInAnimation.setAnimationListener(new DefaultAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                step = STEP_PING_HIM;
                messageView.setTextColor(Color.BLACK);
                messageView.setText(R.string.group_push_onboarding_ping_guide);
                // The notification is posted 1000 ms after the fade ends, through a Handler
                // created on the calling thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postOnboardingNotification();
                    }
                }, 1000);
            }
        });
        image.startAnimation(fadeInAnimation);
    }

    private void postOnboardingNotification() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent intent = CameraActivity.createGroupPushOnboardingPostCameraIntent(getContext());
        NotificationHelper notificationHelper = new NotificationHelper(getContext());
        // FLAG_UPDATE_CURRENT lets an existing PendingIntent with request code 0 take the current
        // camera intent's extras.
        notificationHelper.putNotification("onboarding", 1000, "oneminute", getResources().getString(R.string.group_push_onboarding_notification_message),
                PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT), null, true);
    }
}
