/*
 * Runs the app's main screen: a bottom bar whose buttons swap fragments in one container, plus a
 * camera button that is shown only while an active notification lasts. onCreate either hands off
 * to onboarding and finishes, or wires the buttons, registers on the EventBus and requests unread
 * counts. UpdateInfoManager's callback fills updateStates with badge counts and then selects the
 * stored tab. Each fragment is added under its class name, used as both its tag and its back-stack
 * name, and selectTab, openWorldScreen and onBackPressed rely on that name to find it again.
 * onResume refreshes the active notification and schedules a Timer task for its expiry, which
 * onPause cancels.
 */
package elritec.apps.oneminute.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.onesignal.OneSignal;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.gr.java_conf.daisy.update_detector.UpdateDetector;

import elritec.apps.oneminute.MainFragment;
import elritec.apps.oneminute.OverlayMessageActivity;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.analytics.AmplitudeUtils;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.events.PushNotificationReceivedEvent;
import elritec.apps.oneminute.inbox.InboxFragment;
import elritec.apps.oneminute.notification.ActiveNotification;
import elritec.apps.oneminute.notification.LocalNotification;
import elritec.apps.oneminute.notification.NotificationFragment;
import elritec.apps.oneminute.onboarding.GcmRegistrationHelper;
import elritec.apps.oneminute.onboarding.OnBoardingActivity;
import elritec.apps.oneminute.settings.SettingsActivity;
import elritec.apps.oneminute.util.AskForUpdateDialogs;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.PhoneNumberUploader;
import elritec.apps.oneminute.util.Preferences;
import elritec.apps.oneminute.util.ShareUtils;
import elritec.apps.oneminute.util.UpdateInfoManager;

public class HomeActivity extends AppCompatActivity {


    /**
     * Intent extra keys. This class itself reads only the group-feed, main-feed and friend-joined
     * flags, as booleans defaulting to false, in onNewIntent and mayShowFriendJoinedOverlay.
     */
    public static final String EXTRA_KEY_POST_DONE_SENDER_HANDLE = "homeActivity:senderHandle";
    public static final String EXTRA_KEY_POST_DONE_FOR_GROUP_FEED = "homeActivity:extraKeyPostDoneForGroup";
    public static final String EXTRA_KEY_POST_DONE_MAINFEED = "homeActivity:extraKeyPostDone";
    public static final String EXTRA_KEY_POST_DONE_GROUP_NOTIFICATION_ID = "homeActivity:extraGroupNotificationId";
    public static final String EXTRA_KEY_POST_DONE_FOR_GROUP_FEED_ONBOARDING = "homeActivity:extraKeyPostDoneForGroupOnboarding";
    public static  final String EXTRA_KEY_FRIEND_JOINED = "homeActivity:friendJoined";

    private static final String ACTION_ACTIVE_EXPIRED = HomeActivity.class.getName() + ".ACTIVE_EXPIRED";
    /**
     * Set as the action and extra by intentForDetailWithId.
     */
    private static final String EXTRA_KEY_USER_ID = "homeActivity:userId";
    private static final String ACTION_SUBSCRIPTION_PUSH = HomeActivity.class.getName() + ".SUBSCRIPTION_PUSH";

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Request codes dispatched in onActivityResult: the location code forwards the result code
     * over the EventBus, and the share-intro code starts a screenshot share.
     */
    public static final int REQUEST_LOCATION_SET = 123;
    public static final int REQUEST_SHOW_SHARE_INTRO = 124;

    /**
     * Each tab binds its bar image, its active and inactive icons, an unread badge view (0 means
     * none, which updateTabImages skips), the fragment class name used as tag and back-stack name,
     * and the analytics event logged when switching to it.
     */
    public enum TabOption {
        HOME(R.id.HomeButtonImage, R.drawable.tapped_home, R.drawable.untapped_home, R.id.HomeButtonUnreadImage, HomeFragment.class.getName(), "Open home view"),
        INBOX(R.id.InboxButtonImage, R.drawable.tapped_camera_launch_button, R.drawable.untapped_camera_launch_button, 0, InboxFragment.class.getName(), "Open inbox view"),
        NOTIFICATION(R.id.NotificationButtonImage, R.drawable.tapped_activity_button, R.drawable.untapped_activity_button, R.id.NotificationButtonUnreadImage, NotificationFragment.class.getName(), "Open notification");

        private final int imageViewId;
        private final int activeIcon;
        private final int inactiveIcon;
        private final int unreadViewId;
        private final String fragmentName;
        private final String amplitudeEvent;

        TabOption(int imageViewId, int activeIcon, int inactiveIcon, int unreadViewId, String fragmentName, String amplitudeEvent) {
            this.imageViewId = imageViewId;
            this.activeIcon = activeIcon;
            this.inactiveIcon = inactiveIcon;
            this.unreadViewId = unreadViewId;
            this.fragmentName = fragmentName;
            this.amplitudeEvent = amplitudeEvent;
        }

        /**
         * Fragment.instantiate creates the fragment from its class name by reflection, so that
         * class needs a public no-argument constructor.
         */
        Fragment createFragment(Context context) {
            return Fragment.instantiate(context, fragmentName);
        }
    }

    /**
     * 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened to long. It is
     * added to the current time for the camera's expiry.
     */
    private static final long DEFAULT_EXPIRATION_PERIOD = 24 * 60 * 60 * 1000;//1 day

    private FragmentManager fragmentManager;
    /**
     * Maps a tab to its unread count. updateTabImages shows a badge when a key is present,
     * whatever its value.
     */
    private final Map<TabOption, Integer> updateStates = new HashMap<>();
    private TabOption selectedTab;
    /**
     * Set when the info callback finishes after the state was saved, and consumed once in
     * onResume.
     */
    private boolean selectTabOnResume;
    private View cameraButton;
    private UpdateDetector detector;
    private ActiveNotification activeNotifications;
    private TimerTask expiredTimerTask;
    /**
     * A single background thread that runs the expiry task. It is cancelled for good in onDestroy.
     */
    private Timer expiredTimer = new Timer("expiredtimer");

    private UpdateInfoManager.Callback updateInfoManagerCallback = new UpdateInfoManager.Callback() {
        @Override
        public void onHandleNotifications(int notificationUnreadCount) {
            // A count of zero or less removes the entry, so the notification badge hides.
            if (notificationUnreadCount > 0) {
                updateStates.put(TabOption.NOTIFICATION, notificationUnreadCount);
            } else {
                updateStates.remove(TabOption.NOTIFICATION);
            }
        }

        @Override
        public void onHandlePhotoRequests(int photoRequestPushCount, boolean hasGroup) {
            // A positive count is stored as is. Zero with no group still stores 1, and zero with a
            // group removes the entry. For example, (0, false) gives INBOX→1 and (0, true) removes
            // it.
            if (photoRequestPushCount > 0) {
                updateStates.put(TabOption.INBOX, photoRequestPushCount);
            } else if (!hasGroup) {
                updateStates.put(TabOption.INBOX, 1);
            } else {
                updateStates.remove(TabOption.INBOX);
            }
        }

        @Override
        public void onRequestInfoFinished() {
            // A push can finish the info while the activity is stopped, when a fragment
            // transaction throws, so the tab is then selected when the activity resumes.
            if (fragmentManager.isStateSaved()) {
                selectTabOnResume = true;
            } else {
                selectTab();
            }
        }

        @Override
        public void onHandleGroupResponsePushes(int groupPushCount) {
        }
    };



    public static Intent intentForDetailWithId(Context context, String userId){
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(ACTION_SUBSCRIPTION_PUSH);
        intent.putExtra(EXTRA_KEY_USER_ID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The version file URL comes from preferences when present, else from the default. Any
        // detected update is routed to handleUpdate, and the detector is unregistered in
        // onDestroy.
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        detector = UpdateDetector.withRemoteVersionFileUrl(Preferences.getString(this, "versionInfoUrl", "https://versions.example/android/prod_version_info.json"))
                .register(this, new UpdateDetector.UpdateDetectedCallback() {
                    @Override
                    public void onUpdateFound(int updateStatus, String newVersion) {
                        handleUpdate(updateStatus, newVersion);
                    }
                });

        OneSignal.init(this, "YOUR_GOOGLE_PROJECT_NUMBER", "YOUR_ONESIGNAL_APP_ID");
        // When onboarding is incomplete, the activity finishes and all setup below is skipped.
        // cameraButton then stays null, which updateCameraButtonVisibility tolerates.
        if (OnBoardingActivity.redirectToOnBoardingIfNotCompleted(this)) {
            finish();
        } else {
            checkExpired();

            mayShowFriendJoinedOverlay();
            GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(this);
            gcmRegistrationHelper.registerGcmIfNecessary();
            setContentView(R.layout.home_activity);
            findViewById(R.id.HomeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabOption.HOME);
                }
            });
            // This button starts the camera rather than selecting the INBOX tab. The INBOX tab is
            // selected only from onNewIntent.
            cameraButton = findViewById(R.id.InboxButton);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();
                }
            });
            findViewById(R.id.NotificationButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(TabOption.NOTIFICATION);
                }
            });

            // Only the default is stored here and no fragment is committed yet. The first fragment
            // appears once onRequestInfoFinished calls selectTab, or in onResume if that callback
            // came while the state was saved.
            this.selectedTab = TabOption.HOME;
            // Registration enables both onEventMainThread handlers, and onDestroy unregisters
            // them.
            EventBus.getDefault().register(this);

            new PhoneNumberUploader(this).mayUploadInfo();
            new UpdateInfoManager(this, updateInfoManagerCallback).requestInfo();
            loadLocalNotifications();
        }
    }

    /**
     * The extra is removed before the overlay starts, and the changed intent is stored with
     * setIntent. A later read of the same intent therefore does not show the overlay again.
     */
    private void mayShowFriendJoinedOverlay() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra(EXTRA_KEY_FRIEND_JOINED, false)) {
            getIntent().removeExtra(EXTRA_KEY_FRIEND_JOINED);
            setIntent(intent);
            startActivity(OverlayMessageActivity.createIntentWithLayout(this, R.layout.congrats_overlay_activity));
            Amplitude.logEvent("Open congrats your friend joined dialog");
        }
    }

    /**
     * A one-shot flag kept in preferences. It is cleared right after the toast, so the message and
     * analytics event happen once per time the flag is set.
     */
    private void checkExpired() {
        if (Preferences.getBoolean(this, "lastNotificationExpired", false)) {
            Toast.makeText(this, "Oneminute is up.", Toast.LENGTH_LONG).show();
            final SharedPreferences.Editor editor = Preferences.getSharedPreferencesEditor(this);
            editor.putBoolean("lastNotificationExpired", false).apply();
            AmplitudeUtils.trackTimeAfterNotificationArrived(this, "Open post notification (expired)");
        }
    }

    private void loadLocalNotifications() {
        LocalNotification localNotification = new LocalNotification();
        localNotification.update(this);
    }

    private void loadActiveNotifications() {
        activeNotifications = ActiveNotification.getInstance(this);
    }

    /**
     * Delivered by the EventBus on the main thread. It refreshes the camera button and reschedules
     * the expiry task.
     */
    public void onEventMainThread(ActiveNotification.ActiveNotificationEvent event) {
        updateActiveStatus(event.getStatus(), event.getExpiredAt());
    }

    private void updateActiveStatus(boolean status, long expiredAt) {
        updateCameraButtonVisibility(status);
        updateExpiredTimer();
    }

    /**
     * cameraButton exists only after setContentView on the non-onboarding path, hence the null
     * check.
     */
    private void updateCameraButtonVisibility(final boolean status) {
        if (cameraButton != null) {
            // Every caller is on the UI thread, where runOnUiThread runs this at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cameraButton.setVisibility(status ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void startCamera() {
        // The camera gets an expiry one day ahead. For example, a tap at time t ms passes t +
        // 86,400,000.
        startActivity(CameraActivity.createCameraIntentForGlobalFeed(this,-1L,System.currentTimeMillis()+DEFAULT_EXPIRATION_PERIOD));
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate does not run again for a reused activity, so the expired flag and the
        // friend-joined overlay are checked here as well.
        checkExpired();
        if (intent != null) {
            setIntent(intent);
            mayShowFriendJoinedOverlay();
            // Both extras stay on the intent for the fragment opened here to read. MainFragment
            // removes the main-feed extra once it has used it.
            if (getIntent().getBooleanExtra(HomeActivity.EXTRA_KEY_POST_DONE_FOR_GROUP_FEED, false)) {
                // A group-feed post opens the INBOX fragment, a main-feed post opens MainFragment,
                // and any other new intent returns to HOME.
                selectTab(TabOption.INBOX);
            } else if (getIntent().getBooleanExtra(HomeActivity.EXTRA_KEY_POST_DONE_MAINFEED, false)){
                openWorldScreen();
            } else {
                selectTab(TabOption.HOME);
            }


        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates are started in onStart and stopped in onStop, so they run only while
        // the activity is visible.
        CurrentLocationHelper.getInstance().startLocationUpdates(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume. Until the first resume it is null, and updateExpiredTimer and
        // updateActive then do nothing.
        loadActiveNotifications();
        updateActive();
        // Completes a tab selection that the info callback had to defer while the state was saved.
        if (selectTabOnResume) {
            selectTabOnResume = false;
            selectTab();
        }
        Amplitude.startSession();
    }

    /**
     * Both updateActiveStatus and this method call updateExpiredTimer. Each call cancels the
     * previous task, so one pending task remains.
     */
    private void updateActive() {
        if (activeNotifications != null) {
            activeNotifications.update();
            updateActiveStatus(activeNotifications.isActive(), activeNotifications.getExpiredAt());
            updateExpiredTimer();
        }
    }

    /**
     * Schedules a task only while the notification is active, and cancels any pending one first.
     * The delay is expiredAt minus now; for example, an expiry 90 s away gives 90,000 ms.
     */
    private void updateExpiredTimer() {
        if (activeNotifications != null && activeNotifications.isActive()) {
            if (expiredTimerTask != null) {
                expiredTimerTask.cancel();
            }
            // The Timer fires on its background thread, so the check is handed to the UI thread,
            // where pause and resume change the same fields. It re-checks expiry before
            // refreshing.
            expiredTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (expiredTimerTask != null) {
                                expiredTimerTask.cancel();
                                expiredTimerTask = null;
                            }
                            // If the expiry has not passed yet, nothing is refreshed and no new
                            // task is scheduled until the next updateActive.
                            if (activeNotifications != null && activeNotifications.getExpiredAt() <= System.currentTimeMillis()) {
                                activeNotifications.update();
                                updateActive();
                            }
                        }
                    });
                }
            };

            expiredTimer.schedule(expiredTimerTask, activeNotifications.getExpiredAt() - System.currentTimeMillis());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two request codes above are handled, and other codes are ignored.
        switch (requestCode) {
            case REQUEST_LOCATION_SET:
                EventBus.getDefault().post(new MainFragment.LocationSettingsResolvedEvent(resultCode));
                break;
            case REQUEST_SHOW_SHARE_INTRO:
                share();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Pairs with startSession in onResume, so an analytics session spans the time the activity
        // is in the foreground.
        Amplitude.endSession();
        super.onPause();
        // Stops the pending expiry check while paused. onResume schedules a fresh one through
        // updateActive.
        if (expiredTimerTask != null) {
            expiredTimerTask.cancel();
            expiredTimerTask = null;
        }
    }

    @Override
    protected void onStop() {
        CurrentLocationHelper.getInstance().stopLocationUpdates();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        detector.unregister(this);
        // A cancelled Timer cannot schedule again, which fits here because the activity is ending.
        expiredTimer.cancel();
        super.onDestroy();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opens the settings screen whenever the framework asks to build the options menu, and
        // adds no menu items.
        startActivity(new Intent(this, SettingsActivity.class));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // With more than one entry, the entry below the top is about to show, so its view is made
        // visible and its tab highlighted before super pops. For example, the stack [Home,
        // Notification] reveals Home.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount == 1) {
            finish();
        } else if (backStackEntryCount > 1) {
            String prevFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getName();
            updateFragmentVisibility(prevFragmentName, true);
            updateTabImages(prevFragmentName);
        }
        super.onBackPressed();
    }

    /**
     * The capture runs 20 ms later on this thread's looper, after the progress dialog is shown. It
     * takes RootView's drawing cache as a bitmap, shares it, and then dismisses the dialog.
     */
    void share() {
        final ProgressDialog dialog = ShareUtils.showProgressDialog(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View rv = findViewById(R.id.RootView);
                rv.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(rv.getDrawingCache());
                rv.setDrawingCacheEnabled(false);
                ShareUtils.saveBitmapAndShare(HomeActivity.this, bitmap);
                dialog.dismiss();
            }
        }, 20);
    }

    /**
     * Re-selects the stored tab. The info callback and onResume use it.
     */
    public void selectTab() {
        selectTab(selectedTab);
    }

    /**
     * If the top entry is already this tab, only the icons are refreshed and nothing is logged. An
     * existing fragment is brought back with popBackStack(name, 0), which pops the entries above
     * it and keeps it. Otherwise the current fragment is hidden and replaced by a new instance
     * pushed under its name. For example, with the stack [Home, Notification], selecting Home pops
     * back to [Home].
     */
    public void selectTab(TabOption selectedTab) {
        this.selectedTab = selectedTab;
        String showingFragmentName = null;
        //Check if some fragment is showing currently
        if (fragmentManager.getBackStackEntryCount() > 0) {
            showingFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
            if (showingFragmentName.equals(selectedTab.fragmentName)) {
                //already showing the correct one. Update only images
                updateTabImages(selectedTab.fragmentName);
                return;
            }
        }

        Amplitude.logEvent(selectedTab.amplitudeEvent);
        Fragment fragment = fragmentManager.findFragmentByTag(selectedTab.fragmentName);
        if (fragment != null) {
            fragmentManager.popBackStack(selectedTab.fragmentName, 0);
            updateFragmentVisibility(selectedTab.fragmentName, true);
        } else {
            updateFragmentVisibility(showingFragmentName, false);
            fragmentManager.beginTransaction().replace(R.id.FragmentContainer, selectedTab.createFragment(this), selectedTab.fragmentName)
                    .addToBackStack(selectedTab.fragmentName)
                    .commit();
        }
        updateTabImages(selectedTab.fragmentName);
    }

    /**
     * Any push re-requests the counts, and the callback then refreshes the badges by reselecting
     * the stored tab.
     */
    public void onEventMainThread(PushNotificationReceivedEvent event) {
        new UpdateInfoManager(this, updateInfoManagerCallback).requestInfo();
    }

    /**
     * Follows selectTab's pop-or-replace path for MainFragment, but logs no event and leaves the
     * tab icons unchanged. When MainFragment is already on top, popping to it leaves the stack as
     * it was.
     */
    public void openWorldScreen() {
        String showingFragmentName = null;
        //Check if some fragment is showing currently
        if (fragmentManager.getBackStackEntryCount() > 0) {
            showingFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
        }
        Fragment fragment = fragmentManager.findFragmentByTag(MainFragment.class.getName());
        if (fragment != null) {
            fragmentManager.popBackStack(MainFragment.class.getName(), 0);
            updateFragmentVisibility(MainFragment.class.getName(), true);
        } else {
            updateFragmentVisibility(showingFragmentName, false);
            fragmentManager.beginTransaction().replace(R.id.FragmentContainer, Fragment.instantiate(this, MainFragment.class.getName()), MainFragment.class.getName())
                    .addToBackStack(MainFragment.class.getName())
                    .commit();
        }
    }

    /**
     * Uses INVISIBLE, not GONE. A null name from an empty back stack, a missing fragment or a
     * fragment without a view is ignored.
     */
    private void updateFragmentVisibility(@Nullable String fragmentName, boolean show) {
        if (fragmentName != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentName);
            if (fragment != null && fragment.getView() != null) {
                fragment.getView().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Highlights the tab whose fragment matches the name; a MainFragment name matches none, so
     * every tab shows its inactive icon. Selecting inbox or notification zeroes its saved counters
     * and removes its updateStates entry. Its badge then stays hidden after leaving until a later
     * info request stores a count again.
     */
    private void updateTabImages(String selectedFragmentName) {
        for (TabOption tabOption : TabOption.values()) {
            ((ImageView) findViewById(tabOption.imageViewId)).setImageResource(
                    selectedFragmentName.equals(tabOption.fragmentName) ? tabOption.activeIcon : tabOption.inactiveIcon);
            if (tabOption.unreadViewId != 0) {
                // A badge shows only when a count exists and its tab is not selected. For example,
                // with NOTIFICATION→3, the badge shows on HOME and hides once NOTIFICATION is
                // selected.
                findViewById(tabOption.unreadViewId).setVisibility(updateStates.get(tabOption) != null && !selectedFragmentName.equals(tabOption.fragmentName) ? View.VISIBLE : View.GONE);
            }
            if (selectedFragmentName.equals(TabOption.INBOX.fragmentName)) {
                Preferences.getSharedPreferencesEditor(this).putInt("photoReqeustNotificationsCount", 0).apply();
                updateStates.remove(TabOption.INBOX);
            } else if (selectedFragmentName.equals(TabOption.NOTIFICATION.fragmentName)) {
                Preferences.getSharedPreferencesEditor(this).putInt("commentNotificationsCount", 0)
                        .putInt("mentionNotificationsCount", 0)
                        .putInt("likeNotificationsCount", 0).apply();
                updateStates.remove(TabOption.NOTIFICATION);
            }
        }
    }

    /**
     * A forced update always shows its dialog and records the version. An optional update is shown
     * only for a version not yet recorded; for example, "2.1" prompts once, a second detection is
     * skipped, and "2.2" prompts again. Other statuses do nothing. commit writes synchronously, so
     * the second branch reads the recorded version.
     */
    private void handleUpdate(int updateStatus, String newVersion) {
        Logger.debug("Update detected: new version " + newVersion + " " + updateStatus);
        // 3: forced update, 2: optional update
        if (updateStatus == 3) {
            AskForUpdateDialogs.showForceUpdateDialog(this, newVersion);
            Preferences.getSharedPreferencesEditor(this).putString("lastPromptedUpdateVersion", newVersion).commit();
        }
        String lastPromptedUpdate = Preferences.getString(this, "lastPromptedUpdateVersion", "");
        if (updateStatus == 2 && !lastPromptedUpdate.equals(newVersion)) {
            AskForUpdateDialogs.showOptionalUpdateDialog(this, newVersion);
            Preferences.getSharedPreferencesEditor(this).putString("lastPromptedUpdateVersion", newVersion).commit();
        }
    }


}
