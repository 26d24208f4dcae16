/*
 * Robolectric tests for the camera screens. Each test opens a camera activity through one of its
 * intent factories, shoots with the JpegCamera shadow and posts. It then checks what the fake
 * server stored and which screen the camera handed back to. The shadow posts its focus and picture
 * callbacks to the main looper, so shootAndPost idles that looper between tapping the shutter and
 * typing the comment. Setup registers a back and a front camera, grants the camera permission and
 * signs a user in; some tests replace that state before launching (denied permission, front camera
 * only, camera in use).
 */
package elritec.apps.oneminute.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.MainFragment;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.eyefie.EyefieShareActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.inbox.InboxFragment;
import elritec.apps.oneminute.onboarding.OnBoardingActivity;
import elritec.apps.oneminute.onboarding.TranslucentCameraPermissionGatingActivity;
import elritec.apps.oneminute.util.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installing JpegCamera at class level replaces android.hardware.Camera in every test here,
 * including the permission-gate and share-screen tests.
 */
@Config(shadows = CameraJobsTest.JpegCamera.class)
public class CameraJobsTest extends AppTest {

    /** The device camera: focus settles and the shutter delivers a real 1280x960 JPEG, each on the main looper. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The real Camera being shadowed; it is handed to the callbacks as their camera argument.
         */
        @RealObject
        private Camera camera;

        /**
         * Focus always succeeds, but the result is delivered only when the main looper is idled,
         * not inside the call.
         */
        @Implementation
        protected void autoFocus(final Camera.AutoFocusCallback callback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onAutoFocus(true, camera);
                }
            });
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   final Camera.PictureCallback jpeg) {
            // The JPEG is encoded synchronously, before anything is queued, so the posted runnable
            // only hands over finished bytes. The shutter and raw callbacks are never called; only
            // the jpeg callback receives data.
            Bitmap picture = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(200, 120, 40));
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(bytes.toByteArray(), camera);
                }
            });
        }

        /** Another app holds the camera: opening it fails. */
        static boolean inUse;

        @Implementation
        protected static Camera open(int cameraId) {
            // Static state outlives a single test, which is why setup sets inUse back to false
            // before each one.
            if (inUse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Otherwise this defers to Robolectric's own open, which serves the camera infos
            // registered in setup.
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * The signed-in user's id, used to look up that user's posts on the fake server.
     */
    private long me;

    /**
     * Runs before each test. Camera id 0 faces back with orientation 90 and id 1 faces front with
     * 270. deviceWithOnlyAFrontCameraPostsWithIt clears both and leaves a single front camera at
     * id 0.
     */
    @Before
    public void cameraAndPermission() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        JpegCamera.inUse = false;
        me = signIn("alice");
    }

    @Test
    public void J20_globalPostFromHomeReachesServerAndWorldScreen() throws Exception {
        // The notification window opened one second ago and stays open for another 50 seconds, so
        // it is live when the home screen loads and the camera button shows.
        server.addNotification(System.currentTimeMillis() - 1000, System.currentTimeMillis() + 50000);
        // Built from the launcher intent, the way the app starts from the device's home screen.
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        final View cameraButton = home.get().findViewById(R.id.InboxButton);
        // Both buttons appear only after the home screen has loaded, so nothing is clicked before
        // this wait ends.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return cameraButton.getVisibility() == View.VISIBLE && home.get().findViewById(R.id.world_button) != null;
            }
        });
        // The user looks at the world screen first, then posts from the camera button.
        home.get().findViewById(R.id.world_button).performClick();
        // The stored load time shows that the world feed has loaded at least once before the user
        // posts.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return Preferences.contains(app, "lastMainFeedLoadMillis");
            }
        });
        cameraButton.performClick();
        // Pausing and stopping home mirrors what happens when the camera covers it; launchNext
        // then takes the activity home asked to start.
        home.pause().stop();
        CameraActivity camera = (CameraActivity) launchNext(home.get());
        shootAndPost(camera, "Sunset");
        // HomeActivity is singleTask: the camera's intent comes back to it.
        home.newIntent(shadowOf(camera).getNextStartedActivity()).restart().resume();
        // The notification is still running, but the user has posted for it (J31).
        assertEquals(View.GONE, cameraButton.getVisibility());

        MainFragment world = (MainFragment) home.get().getSupportFragmentManager()
                .findFragmentByTag(MainFragment.class.getName());
        // Alpha 1 means the post-completed image is fully shown right after posting.
        assertEquals(1f, world.getView().findViewById(R.id.post_completed_image).getAlpha(), 0f);
        final ListAdapter posts = ((ListView) world.getView().findViewById(R.id.post_list)).getAdapter();
        // Until the upload returns, the first feed row is a local placeholder: it carries
        // DUMMY_POST_ID and points at the photo file just taken.
        HomeFeedItem placeholder = (HomeFeedItem) posts.getItem(0);
        assertEquals(MainFragment.DUMMY_POST_ID, placeholder.id);
        assertTrue(placeholder.url.endsWith("photo.jpg"));

        // The placeholder is replaced once the server's copy arrives, so the wait ends on a first
        // row with a real id.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return posts.getCount() > 0
                        && !MainFragment.DUMMY_POST_ID.equals(((HomeFeedItem) posts.getItem(0)).id);
            }
        });
        HomeFeedItem shown = (HomeFeedItem) posts.getItem(0);
        // Exactly one post on the server shows the upload ran once, and its id must match the row
        // now shown.
        List<Long> mine = server.postIds(me);
        assertEquals(1, mine.size());
        assertEquals(String.valueOf(mine.get(0)), shown.id);
        JsonObject post = server.post(mine.get(0));
        // The stored comment text is the caption, then " - ", then the author's handle: caption
        // "Sunset" is stored as "Sunset - " followed by the signed-in handle.
        assertEquals("Sunset - alice", post.getAsJsonArray("comments").get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(post.get("isPublic").getAsBoolean());
        // The thumbnail URL and the full photo URL must both serve bytes that begin with the JPEG
        // start marker.
        assertJpeg(shown.url);
        assertJpeg(shown.fullPhotoUrl);
    }

    @Test
    public void groupPostAnsweringARequestShowsItAnsweredInTheInbox() {
        // The other user's request to the signed-in user expires in 300000 ms, five minutes; the
        // camera intent is given the same expiry.
        long bob = server.addUser("bob", "bob@example.com", "secret", null);
        long request = server.addPhotoRequest(bob, me, System.currentTimeMillis() + 300000);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();
        // The request's push notification opens this camera intent.
        CameraActivity camera = launch(CameraActivity.class, CameraActivity.createGroupPostCameraIntent(app,
                System.currentTimeMillis() + 300000, request, String.valueOf(bob), "bob"));
        shootAndPost(camera, "");
        // The camera's final intent goes back into the existing home activity rather than a new
        // one.
        home.newIntent(shadowOf(camera).getNextStartedActivity()).restart().resume();

        Fragment inbox = home.get().getSupportFragmentManager().findFragmentByTag(InboxFragment.class.getName());
        final ListView list = (ListView) inbox.getView().findViewById(R.id.list_view);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        // The row is built straight from the adapter with no recycled view, so the list does not
        // need to be laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.requester)).getText().toString());
        // A visible ping button and a hidden response button mark the request as answered.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ping_button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.response_button).getVisibility());
        // The uploaded post is tied to the request through groupNotificationId.
        assertEquals(request, server.post(server.postIds(me).get(0)).get("groupNotificationId").getAsLong());
    }

    @Test
    public void onboardingPostsFromGroupPushAndInboxRequestReturnToInboxAndOnboarding() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();
        // FriendPushOnboardingView's notification opens this camera intent.
        CameraActivity camera = launch(CameraActivity.class, CameraActivity.createGroupPushOnboardingPostCameraIntent(app));
        shootAndPost(camera, "");
        Intent back = shadowOf(camera).getNextStartedActivity();
        // The returned intent flags that the group-push onboarding post is done; home reacts by
        // opening the Inbox.
        assertTrue(back.getBooleanExtra("homeActivity:extraKeyPostDoneForGroupOnboarding", false));
        home.newIntent(back).restart().resume();

        // Home opens the Inbox; with no requests there it offers the onboarding request.
        Fragment inbox = home.get().getSupportFragmentManager().findFragmentByTag(InboxFragment.class.getName());
        final ListView list = (ListView) inbox.getView().findViewById(R.id.list_view);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Two rows are expected; the test then taps position 1, the onboarding request.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        list.performItemClick(null, 1, 0);
        home.pause().stop();
        CameraActivity onboardingCamera = (CameraActivity) launchNext(home.get());
        shootAndPost(onboardingCamera, "");
        // After the second post, the camera hands over to onboarding, which in turn starts home
        // again.
        Activity onboarding = launchNext(onboardingCamera);
        assertTrue(onboarding instanceof OnBoardingActivity);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        // Uploads finish in the background, so the check waits until both posts exist before
        // reading them.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.postIds(me).size() == 2;
            }
        });
        // Both posts, one from each entry point, must be flagged as onboarding.
        for (long post : server.postIds(me)) {
            assertTrue(server.post(post).get("isOnboarding").getAsBoolean());
        }
    }

    @Test
    public void expiredNotificationSendsHomeWithoutUpload() {
        // The expiry is one second in the past. The activity finishes during launch, sends the
        // user home, shows the time-up toast and uploads nothing.
        CameraActivity camera = launch(CameraActivity.class,
                CameraActivity.createCameraIntentForGlobalFeed(app, -1L, System.currentTimeMillis() - 1000));
        assertTrue(camera.isFinishing());
        assertTrue(launchNext(camera) instanceof HomeActivity);
        assertEquals("Oneminute is up.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.postIds(me).isEmpty());
    }

    /** CountDownTimer reads System.currentTimeMillis(): instrumented, it follows the looper's clock. */
    @Test
    @Config(instrumentedPackages = "elritec.apps.oneminute.camera.CountDownTimer")
    public void countdownShowsLastTenSecondsThenShootsWithoutRetry() {
        // The countdown starts with 60000 ms left, shown as "60s", and the timer wrapper is still
        // invisible.
        CameraActivity camera = launch(CameraActivity.class,
                CameraActivity.createCameraIntentForGlobalFeed(app, -1L, System.currentTimeMillis() + 60000));
        TextView remaining = (TextView) camera.findViewById(R.id.remaining_sec);
        assertEquals("60s", remaining.getText().toString());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.timer_wrapper).getVisibility());

        // Shooting and then tapping retry returns to the live camera: the shutter is visible and
        // the comment area is gone.
        camera.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.retry_button).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.shutter_button).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.layoutComment).getVisibility());

        // After 52 seconds about 8 are left, inside the last ten, so the countdown wrapper shows.
        shadowOf(Looper.getMainLooper()).idleFor(52, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.timer_wrapper).getVisibility());
        // Ten more seconds pass the 60-second mark. The label reads "0s", and the camera has shot
        // on its own: the comment area is open and neither retry nor cancel is offered.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals("0s", remaining.getText().toString());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.layoutComment).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.retry_button).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.cancel_button).getVisibility());
        // With retry gone, back leaves instead of returning to the camera.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void deviceWithOnlyAFrontCameraPostsWithIt() {
        // Replaces the two cameras from setup with a single front camera at id 0.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shootAndPost(launch(CameraActivity.class,
                CameraActivity.createCameraIntentForGlobalFeed(app, -1L, System.currentTimeMillis() + 60000)), "");
        // A shot taken with that camera must still reach the server as exactly one post.
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.postIds(me).size() == 1;
            }
        });
    }

    @Test
    public void cameraInUseByAnotherAppLeavesAShutterThatDoesNothing() {
        // Makes Camera.open throw, as it does when another app holds the camera.
        JpegCamera.inUse = true;
        CameraActivity camera = launch(CameraActivity.class,
                CameraActivity.createCameraIntentForGlobalFeed(app, -1L, System.currentTimeMillis() + 60000));
        camera.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shutter is still visible after a tap and an idle, so no picture was taken and the
        // screen did not move on.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.shutter_button).getVisibility());
    }

    @Test
    public void J21_permissionGateAsksThenOpensTheCameraWithTheSameExtras() {
        // Denied first, so the gate has to ask before it opens the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = CameraActivity.createCameraIntentForGlobalFeed(app, 7L, 12345L);
        Activity gate = launch(CameraPermissionGatingActivity.class, intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shadow is granted the permission before the result is delivered, so the two agree.
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded intent must carry the original extras unchanged: the post type,
        // notification id 7 and expiry 12345.
        assertEquals(1, next.getIntExtra("postType", 0));
        assertEquals(7L, next.getLongExtra("notificationId", 0));
        assertEquals(12345L, next.getLongExtra("expireMillis", 0));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void deniedCameraClosesTheOnboardingGate() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Activity gate = launch(TranslucentCameraPermissionGatingActivity.class,
                CameraActivity.createOnboardingPostCameraIntent(app));
        ShadowActivity.PermissionsRequest asked = shadowOf(gate).getLastRequestedPermission();
        // Robolectric records the permission request as a started activity. Reading it here
        // consumes it, so the null check below sees only what the gate starts after the denial.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gate).getNextStartedActivity().getAction());
        gate.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial nothing is started and the gate just finishes.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void J22_eyefieShareScreenShowsTheEyeInACircleWithTheMessage() {
        ActivityController<EyefieShareActivity> share = Robolectric.buildActivity(EyefieShareActivity.class).setup();
        // The action button opens the eyefie camera; that camera's result comes back to the share
        // screen through newIntent.
        share.get().findViewById(R.id.action_button).performClick();
        Activity eyefieCamera = launchNext(share.get());
        eyefieCamera.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        share.newIntent(shadowOf(eyefieCamera).getNextStartedActivity());

        final ImageView eye = (ImageView) share.get().findViewById(R.id.eyefie_eye);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                // Picasso hands its results over in batches, 200 ms apart on the clock.
                shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
                return eye.getDrawable() != null;
            }
        });
        // The eye image must be a square whose side equals the configured diameter.
        Bitmap shown = ((BitmapDrawable) eye.getDrawable()).getBitmap();
        int diameter = app.getResources().getDimensionPixelSize(R.dimen.eyefie_image_diameter);
        assertEquals(diameter, shown.getWidth());
        assertEquals(diameter, shown.getHeight());
        ImageView frame = (ImageView) share.get().findViewById(R.id.eyefie_frame);
        // The frame shows the post-capture drawable, and retry stays available.
        assertEquals(R.drawable.eyefie_after, shadowOf(frame.getDrawable()).getCreatedFromResId());
        assertEquals("This is my eye. Find me on oneminute @alice",
                ((TextView) share.get().findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.retry_button).getVisibility());
    }

    /**
     * Taps the shutter, then idles the main looper so JpegCamera's queued focus and picture
     * callbacks run, then types the comment and posts. The wait ends when the camera activity
     * finishes, which can be before the upload completes; that is why callers that inspect the
     * server wait again.
     */
    private void shootAndPost(final CameraActivity camera, String comment) {
        camera.findViewById(R.id.shutter_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) camera.findViewById(R.id.editComment)).setText(comment);
        camera.findViewById(R.id.postComment).performClick();
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return camera.isFinishing();
            }
        });
    }

    /**
     * Reads only the first two bytes, 0xFF then 0xD8, the JPEG start-of-image marker.
     */
    private static void assertJpeg(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();
    }
}
