/*
 * Runs the timed camera screen for global, group and onboarding posts. The static factories build
 * an intent that carries the post type and, when camera permission is missing, sends it to a
 * permission gating activity instead. onCreate leaves for home when the notification has expired
 * or its expiry time has passed. Otherwise it wires the preview, the buttons and a countdown that
 * takes a photo by itself when time runs out. Taking a photo switches to preview mode with a
 * comment box, and startPost resizes and uploads on a background task, then routes by post type.
 * The timer callback, back handling and toggling between modes all read isCameraMode and whether
 * retry is enabled.
 */
package elritec.apps.oneminute.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.analytics.AmplitudeUtils;
import elritec.apps.oneminute.gcm.OnesignalBroadcastReceiver;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.inbox.GroupPostSubmittedEvent;
import elritec.apps.oneminute.model.notification.DbNotification;
import elritec.apps.oneminute.notification.ActiveNotification;
import elritec.apps.oneminute.notification.LocalNotification;
import elritec.apps.oneminute.onboarding.OnBoardingActivity;
import elritec.apps.oneminute.onboarding.TranslucentCameraPermissionGatingActivity;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.PermissionUtil;
import elritec.apps.oneminute.util.PhotoHeightUtils;
import elritec.apps.oneminute.util.Preferences;

/**
 * Activity where user takes photo after a notification fires.
 *
 * There are two modes: camera mode and preview mode. Onboarding posts skip the
 * expiration check.
 */
public class CameraActivity extends AppCompatActivity {

    private static final String EXTRA_TAG_NOTIFICATION_ID = "notificationId";
    private static final String EXTRA_TAG_EXPIRE_MILLIS = "expireMillis";
    private static final String EXTRA_TAG_POST_TYPE = "postType";
    private static final String EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID = "group:pushId";
    private static final String EXTRA_TAG_GROUP_PUSH_SENDER_HANDLE = "group:senderHandle";
    private static final String EXTRA_TAG_GROUP_PUSH_SENDER_ID = "group:senderId";

    /**
     * Post type codes carried in the EXTRA_TAG_POST_TYPE extra. POST_TYPE_UNKNOWN is what
     * getPostType returns when the extra is absent; that type is not onboarding, so the expiry
     * check still applies to it.
     */
    private static final int POST_TYPE_UNKNOWN = 0;
    private static final int POST_TYPE_GLOBAL = 1;
    private static final int POST_TYPE_ONBOARDING = 2;
    private static final int POST_TYPE_GROUP_PUSH_ONBOARDING = 3;
    private static final int POST_TYPE_GROUP_PUSH = 4;

    private CameraManager cameraManager;
    /**
     * Raw bytes of the most recent capture. A retake overwrites them, and the post task reads them
     * when it resizes.
     */
    private byte[] fullImageData;

    private View shutterButton;
    private View timeWrapper;
    private TextView timerText;
    private ImageButton retryButton;
    private ImageButton cancelButton;
    private ImageView previewImage;
    private CountDownTimer countDownTimer;
    /**
     * Keeps the countdown from restarting each time onStart runs, for example on returning from
     * the background, so the deadline counts from the first start only.
     */
    private boolean timerStarted;
    /**
     * True while the live camera is showing and false while a taken photo is previewed. The timer
     * uses it to decide whether to take a photo by itself, and back uses it to decide whether to
     * leave.
     */
    private boolean isCameraMode;

    private ViewGroup layoutComment;
    private EditText editComment;
    private ImageButton postComment;

    /**
     * Set for both onboarding post types. It skips the expiry check and picks the onboarding
     * upload in startPost.
     */
    private boolean isOnboarding;

    /**
     * Only this factory passes a notification id, so only global posts mark a stored notification
     * as clicked in onCreate.
     */
    public static Intent createCameraIntentForGlobalFeed(Context context, long notificationId,
            long expireMillis) {
        return createCameraIntentWithType(context, POST_TYPE_GLOBAL)
                .putExtra(EXTRA_TAG_EXPIRE_MILLIS, expireMillis)
                .putExtra(EXTRA_TAG_NOTIFICATION_ID, notificationId);
    }

    /**
     * expireMillis must lie after the moment onCreate runs, or the screen goes straight to home.
     */
    public static Intent createGroupPostCameraIntent(Context context, long expireMillis,
            long groupNotificationId, String groupPushSenderId, String groupPushSenderHandle) {
        return createCameraIntentWithType(context, POST_TYPE_GROUP_PUSH)
                .putExtra(EXTRA_TAG_EXPIRE_MILLIS, expireMillis)
                .putExtra(EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID, groupNotificationId)
                .putExtra(EXTRA_TAG_GROUP_PUSH_SENDER_HANDLE, groupPushSenderHandle)
                .putExtra(EXTRA_TAG_GROUP_PUSH_SENDER_ID, groupPushSenderId);
    }

    /**
     * Carries no expiry extra; onboarding types skip the expiry check, so none is needed.
     */
    public static Intent createOnboardingPostCameraIntent(Context context) {
        return createCameraIntentWithType(context, POST_TYPE_ONBOARDING);
    }

    public static Intent createGroupPushOnboardingPostCameraIntent(Context context) {
        return createCameraIntentWithType(context, POST_TYPE_GROUP_PUSH_ONBOARDING);
    }

    /**
     * With camera permission granted, the intent opens this activity directly. Otherwise the two
     * onboarding types go to the translucent gating activity and every other type goes to
     * CameraPermissionGatingActivity. The post type extra is added in all three cases.
     */
    private static Intent createCameraIntentWithType(Context context, int postType) {
        Intent intent;
        PermissionUtil permissionUtil = new PermissionUtil(context);

        if (permissionUtil.isPermissionGranted(Manifest.permission.CAMERA)) {
            intent = new Intent(context, CameraActivity.class);
        } else if (postType == POST_TYPE_ONBOARDING || postType
                == POST_TYPE_GROUP_PUSH_ONBOARDING) {
            intent = new Intent(context, TranslucentCameraPermissionGatingActivity.class);
        } else {
            intent = new Intent(context, CameraPermissionGatingActivity.class);

        }
        intent.putExtra(EXTRA_TAG_POST_TYPE, postType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the plain onboarding type bypasses this redirect, so a group push onboarding intent
        // is still redirected here when onboarding is not finished.
        if (getPostType() != POST_TYPE_ONBOARDING
                && OnBoardingActivity.redirectToOnBoardingIfNotCompleted(this)) {
            finish();
            return;
        }

        if (getPostType() == POST_TYPE_ONBOARDING
                || getPostType() == POST_TYPE_GROUP_PUSH_ONBOARDING) {
            isOnboarding = true;
        }

        if (!isOnboarding && OnBoardingActivity.redirectToOnBoardingIfNotCompleted(this)) {
            finish();
            return;
        }

        // Defaults to -1, so intents without a notification id, such as group and onboarding ones,
        // skip this block.
        long notificationId = getIntent().getLongExtra(EXTRA_TAG_NOTIFICATION_ID, -1);
        if (notificationId > 0) {
            DbNotification.setClicked(notificationId);

            DbNotification item = DbNotification.getNotification(notificationId);

            // A null item, meaning no row for the id, skips recording and the expiry exit; the
            // alarms are still updated and the time-based check below still runs.
            if (item != null) {
                Preferences.getSharedPreferencesEditor(this)
                        .putLong("lastNotificationId", item.getId())
                        .putLong("lastNotificationArrivedMillis", item.startDate)
                        .commit();

                // An expired notification sets lastNotificationExpired and sends the user to home
                // instead of opening the camera.
                if (item.isExpired()) {
                    Preferences.getSharedPreferencesEditor(CameraActivity.this)
                            .putBoolean("lastNotificationExpired", true)
                            .commit();

                    startActivity(new Intent(CameraActivity.this, HomeActivity.class));
                    finish();
                    return;
                }
            }

            new LocalNotification().updateAlarms(this);
        }

        // Defaults to 0, so a non-onboarding intent without an expiry extra always counts as
        // expired, because 0 is less than the current time.
        long expireMillis = getIntent().getLongExtra(EXTRA_TAG_EXPIRE_MILLIS, 0);
        long nowMillis = System.currentTimeMillis();



        if (!isOnboarding ) {
            if (expireMillis < nowMillis) {
                Preferences.getSharedPreferencesEditor(CameraActivity.this)
                        .putBoolean("lastNotificationExpired", true)
                        .commit();

                startActivity(new Intent(CameraActivity.this, HomeActivity.class));
                finish();
                return;
            }
        }

        // Stored after the expiry checks, so it is written only when the camera actually opens.
        Preferences.getSharedPreferencesEditor(CameraActivity.this)
                .putLong("cameraOpenMillis", nowMillis)
                .commit();

        setContentView(R.layout.camera_activity);

        shutterButton = findViewById(R.id.shutter_button);
        timeWrapper = findViewById(R.id.timer_wrapper);
        timerText = (TextView) findViewById(R.id.remaining_sec);
        retryButton = (ImageButton) findViewById(R.id.retry_button);
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);
        previewImage = (ImageView) findViewById(R.id.photo_preview);
        PhotoHeightUtils.setViewHeightForPhoto(findViewById(R.id.flash_parent), false);

        layoutComment = (ViewGroup) findViewById(R.id.layoutComment);
        editComment = (EditText) findViewById(R.id.editComment);

        postComment = (ImageButton) findViewById(R.id.postComment);
        postComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPost();
            }
        });

        if (isOnboarding) {
            Amplitude.logEvent("Open camera for onboarding");
        } else {
            Amplitude.logEvent("Open camera from notification");

            AmplitudeUtils.trackTimeAfterNotificationArrived(this, "Open post notification");
        }

        // The screen starts in camera mode; preview mode begins only after a photo is taken.
        isCameraMode = true;
        cameraManager = new CameraManager(this);

        ScrollView previewParent =
                (ScrollView) findViewById(R.id.camera_preview_parent);
        cameraManager.initializePreview(previewParent);

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFocusAndTakePicture();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitToCameraMode();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Starts from 61 seconds; with the +1 below, the display holds at the 60s cap until 58.5
        // seconds remain.
        countDownTimer = new CountDownTimer(61);
        countDownTimer.setTimerUpdateListener(new CountDownTimer.TimerUpdateListener() {
            @Override
            public void onTimerUpdate(double remainingSec) {
                // For example, 9.4 seconds rounds to 9 and shows as "10s", and 0.4 rounds to 0 and
                // shows as "1s". "0s" therefore appears only in the else branch.
                if (remainingSec > 0) {
                    int remainingSecInt = (int) Math.round(remainingSec) + 1;
                    updateRemainingSec(timerText, Math.min(remainingSecInt, 60));

                    // The timer appears only in the last ten seconds and only while the live
                    // camera shows. togglePreviewMode resets it when the mode changes.
                    if (remainingSec < 10 && isCameraMode) {
                        timeWrapper.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When time runs out, a photo is taken automatically if the user has not taken
                    // one. Retry and cancel are hidden, and retry disabled, so the photo cannot be
                    // retaken; back then leaves.
                    updateRemainingSec(timerText, 0);
                    // Takes a photo only if none is being previewed; a photo already taken is kept
                    // for posting.
                    if (isCameraMode) {
                        requestFocusAndTakePicture();
                    }
                    retryButton.setVisibility(View.GONE);
                    retryButton.setEnabled(false);
                    cancelButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Hides every control before uploading so that the user cannot retry, cancel or post twice
     * while the task runs. Retry is disabled too, so back leaves rather than reopening the camera.
     */
    private void startPost() {
        retryButton.setVisibility(View.GONE);
        retryButton.setEnabled(false);
        cancelButton.setVisibility(View.GONE);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        layoutComment.setVisibility(View.GONE);

        // Read before the task starts, on the main thread, since the comment box is hidden just
        // above.
        final String comment = editComment.getText().toString();
        // Kept for the task too, as onDestroy drops the field while the photo may still be resized.
        final CameraManager cameraManager = this.cameraManager;
        // Cancels the pending post notifications before the upload begins.
        OnesignalBroadcastReceiver.cancelPostNotifications(this);

        AsyncTask<Void, Void, Void> postTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Resizes the captured bytes using the camera id and the preview size, then
                // uploads by type. isOnboarding is tested first, so a group push onboarding post
                // takes the onboarding upload, not the group one.
                ImageUploadHelper imageUploadHelper = new ImageUploadHelper(CameraActivity.this);
                ImageResizeHelper.Photos photos = new ImageResizeHelper()
                        .resizeImage(fullImageData, cameraManager.getCameraId(), false,
                                cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight(),
                                cameraManager.getPreviewWidth(), 0);


                boolean isGroupPush = getPostType() == POST_TYPE_GROUP_PUSH;
                if (isOnboarding) {
                    imageUploadHelper.postImageForOnboarding(photos);
                } else if (isGroupPush) {
                    boolean publicOptIn = true; // group posts are public by default
                    imageUploadHelper.postImageGroup(photos, false, publicOptIn,
                            getIntent().getLongExtra(EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID, 0));
                } else {
                    // Only global posts send the typed comment; the onboarding and group uploads
                    // do not receive it.
                    imageUploadHelper.postImageGlobal(photos, comment, false);
                }

                // Logged once the chosen upload call has returned.
                Amplitude.logEvent("Post photo");

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the upload and picks the next screen by post type.
                // Every branch finishes this activity.
                if (getPostType() == POST_TYPE_ONBOARDING) {
                    // Restart the onboarding activity to jump to the next step.
                    Intent intent = new Intent(CameraActivity.this, OnBoardingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    // Replaces the default activity transition with a fade for the return to
                    // onboarding.
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (getPostType() == POST_TYPE_GROUP_PUSH_ONBOARDING) {
                    // Restart HomeActivity telling it that the user has posted to the group
                    // during the group notification onboarding.
                    Intent intent = new Intent(CameraActivity.this, HomeActivity.class);
                    // The group onboarding branch sends the same group extras as a group post,
                    // plus a flag that marks onboarding.
                    intent.putExtra("homeActivity:extraKeyPostDoneForGroup", true);
                    intent.putExtra("homeActivity:extraGroupNotificationId",
                            getIntent().getLongExtra(EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID, 0));
                    intent.putExtra("homeActivity:senderHandle",
                            getIntent().getStringExtra(EXTRA_TAG_GROUP_PUSH_SENDER_HANDLE));
                    intent.putExtra("homeActivity:extraKeyPostDoneForGroupOnboarding", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (getPostType() == POST_TYPE_GROUP_PUSH) {
                    // Restart HomeActivity telling it that the user has posted to the group.
                    Intent intent = new Intent(CameraActivity.this, HomeActivity.class);
                    intent.putExtra("homeActivity:extraKeyPostDoneForGroup", true);
                    intent.putExtra("homeActivity:extraGroupNotificationId",
                            getIntent().getLongExtra(EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID, 0));
                    intent.putExtra("homeActivity:senderHandle",
                            getIntent().getStringExtra(EXTRA_TAG_GROUP_PUSH_SENDER_HANDLE));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Posted after home is started, carrying the same group notification id and
                    // sender handle as the intent extras.
                    EventBus.getDefault().post(new GroupPostSubmittedEvent(
                            getIntent().getLongExtra(EXTRA_TAG_GROUP_PUSH_NOTIFICATION_ID, 0),
                            getIntent().getStringExtra(EXTRA_TAG_GROUP_PUSH_SENDER_HANDLE)));
                    finish();
                } else {
                    // Reached by global posts and by the unknown type. It marks the active
                    // notification as published before going home.
                    ActiveNotification.getInstance(CameraActivity.this).published();

                    Intent intent = new Intent(CameraActivity.this, HomeActivity.class);
                    intent.putExtra("homeActivity:extraKeyPostDone", true);
                    startActivity(intent);
                    finish();
                }
            }
        };

        postTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Leaves when the live camera shows, or when retry is disabled, as after a timeout or once
        // posting has begun. Otherwise back discards the previewed photo and returns to the
        // camera.
        if (isCameraMode || !retryButton.isEnabled()) {
            finish();
        } else {
            exitToCameraMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!timerStarted){
            countDownTimer.start();
            timerStarted = true;
        }
        // Location updates run between onStart and onStop, matching the stop call in onStop.
        CurrentLocationHelper.getInstance().startLocationUpdates(this);
    }

    @Override
    protected void onStop() {
        CurrentLocationHelper.getInstance().stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the camera, stops the timer and detaches its listener, so no tick touches views
        // or takes a photo after destruction. The field is then nulled, which is why startPost
        // keeps its own reference.
        if (cameraManager != null) {
            cameraManager.releaseCameraAndPreview();
        }
        if (countDownTimer != null) {
            countDownTimer.stop();
            countDownTimer.setTimerUpdateListener(null);
        }
        cameraManager = null;
        hideKeyboard(editComment);
        super.onDestroy();
    }

    private void requestFocusAndTakePicture() {
        cameraManager.requestFocusAndTakePicture(new CameraManager.TakePictureCallback() {
            @Override
            public void onBeforeTakePicture() {

            }

            @Override
            public void onPhotoTaken(byte[] data) {
                timerStarted = true;
                // The bytes are stored before the mode switch, so startPost always reads the photo
                // shown in preview.
                fullImageData = data;
                enterPreviewMode();
                Amplitude.logEvent("Take a photo");
            }
        });
    }

    private void exitToCameraMode() {
        togglePreviewMode(false);
        // Switches the views back first, then asks cameraManager to restart the live preview for a
        // retake.
        cameraManager.startPreview();
    }

    private void enterPreviewMode() {
        togglePreviewMode(true);
    }

    private void togglePreviewMode(boolean isPreviewMode) {
        hideKeyboard(editComment);

        isCameraMode = !isPreviewMode;
        int cameraModeVisibility = isPreviewMode ? View.GONE : View.VISIBLE;
        int previewModeVisibility = isPreviewMode ? View.VISIBLE : View.GONE;
        shutterButton.setVisibility(cameraModeVisibility);
        // The timer shows only in camera mode with ten seconds or less remaining. INVISIBLE rather
        // than GONE keeps its layout space.
        timeWrapper.setVisibility(isPreviewMode || countDownTimer.getRemainingSec() > 10
                ? View.INVISIBLE : View.VISIBLE);
        retryButton.setVisibility(previewModeVisibility);
        cancelButton.setVisibility(cameraModeVisibility);
        // Once the countdown is over, retry stays hidden even in preview mode, so the photo cannot
        // be retaken.
        if (countDownTimer.isOver()) {
            retryButton.setVisibility(View.GONE);
        }
        layoutComment.setVisibility(previewModeVisibility);
        if (isPreviewMode) {
            // Focuses the comment box so that the keyboard request below opens the keyboard for
            // it.
            editComment.requestFocus();

            // need to explicitly show the keyboard since editComment is hidden in camera mode.
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editComment, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private int getPostType() {
        // Returns POST_TYPE_UNKNOWN when there is no intent or it lacks the post type extra.
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_TAG_POST_TYPE, POST_TYPE_UNKNOWN) : POST_TYPE_UNKNOWN;
    }

    private void updateRemainingSec(TextView remainingTimeView, int remainingSec) {
        // Caps the value at 60 again, so callers passing a larger number still show "60s".
        int sec = Math.min(remainingSec, 60);
        remainingTimeView.setText(sec + "s");
    }

    protected void hideKeyboard(View view) {
        // Skips a null view, since the window token is read from it.
        if (view != null) {
            InputMethodManager imManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }
}
