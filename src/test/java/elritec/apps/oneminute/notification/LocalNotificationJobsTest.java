/*
 * Runs end-to-end Robolectric checks of the local notification for a scheduled minute. The
 * signed-in app fetches a minute from the fake server and schedules alarms for a show receiver and
 * an expiry receiver. The tests fire those alarms, then inspect the notification posted under the
 * minute's id as tag with code 100, and send its content and delete intents. alarmFor polls the
 * shadow alarm manager until an alarm aimed at the wanted receiver class exists. fire sleeps until
 * that alarm's trigger time before firing it, so these tests depend on real wall-clock time and
 * take seconds to run.
 */
package elritec.apps.oneminute.notification;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import elritec.apps.oneminute.AppTest;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.camera.CameraActivity;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.model.notification.DbNotification;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalNotificationJobsTest extends AppTest {

    @Test
    public void J32_localNotificationShowsOpensCameraExpiresAndIsDismissed() throws Exception {
        signIn("ann");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A first start pays the cold start, so the second one fetches well before the minute begins.
        launch(HomeActivity.class, null).finish();
        // Rounds the current time down to a whole second and adds six seconds; for example,
        // 12:00:03.750 becomes 12:00:03.000 and then 12:00:09.000, and the minute's end is two
        // seconds later.
        long start = System.currentTimeMillis() / 1000 * 1000 + 6000;
        long id = server.addNotification(start, start + 2000);
        launch(HomeActivity.class, null);

        // The show alarm must trigger exactly at the minute's start, and the minute must already
        // be stored locally before the alarm fires.
        ScheduledAlarm show = alarmFor(LocalNotificationShowReceiver.class);
        assertEquals(start, show.triggerAtTime);
        assertNotNull(DbNotification.getNotification(id));
        // Blocks for roughly the six seconds left until start, then lets the show receiver post
        // the notification.
        fire(show);
        Notification shown = notifications().getNotification(Long.toString(id), 100);
        assertEquals("oneminute", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.oneminute_local_notification_message),
                shown.extras.getString(Notification.EXTRA_TEXT));
        // Clears earlier starts so that getNextStartedActivity returns only the activity opened by
        // the notification tap.
        shadowOf(app).clearNextStartedActivities();
        shown.contentIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera intent carries the minute's id and a postType of 1; the default of 0 would
        // mean the extra is missing.
        assertEquals(id, camera.getLongExtra("notificationId", 0));
        assertEquals(1, camera.getIntExtra("postType", 0));

        // The expiry alarm replaces the notification under the same tag and code, and its tap
        // action becomes the expired action.
        fire(alarmFor(LocalNotificationExpiredReceiver.class));
        Notification expired = notifications().getNotification(Long.toString(id), 100);
        assertEquals(LocalNotification.ACTION_EXPIRED_NOTIFICATION,
                shadowOf(expired.contentIntent).getSavedIntent().getAction());

        // Dismissing the expired notification runs its delete intent, which marks the stored
        // minute as clicked.
        expired.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(DbNotification.getNotification(id).isClicked);
    }

    @Test
    public void ongoingNotificationStaysThroughRebuildsAndADismissedOneNeverReturns() throws Exception {
        signIn("ann");
        // One minute ended a minute ago; the other started a second ago and runs for ten minutes,
        // so two notifications are shown.
        long now = System.currentTimeMillis();
        long ended = server.addNotification(now - 120000, now - 60000);
        final String tag = Long.toString(server.addNotification(now - 1000, now + 600000));
        Notification shown = null;
        // Each of the three Home launches must post a new Notification object for the running
        // minute; the check compares by reference with the previous object.
        for (int i = 0; i < 3; i++) {
            launch(HomeActivity.class, null);
            final Notification before = shown;
            waitFor(new Condition() {
                @Override
                public boolean holds() {
                    return notifications().getNotification(tag, 100) != before;
                }
            });
            shown = notifications().getNotification(tag, 100);
            assertNotNull("rebuild " + i, shown);
        }
        // Two icons: dismissing the ended minute's marks that minute, not the running one.
        notifications().getNotification(Long.toString(ended), 100).deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertTrue(DbNotification.getNotification(ended).isClicked);
        assertFalse(DbNotification.getNotification(Long.parseLong(tag)).isClicked);
        // Dismisses the running minute, then cancels it in the manager as the system would after a
        // swipe.
        shown.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag, 100);
        // A minute one hour ahead gives a signal: once it is stored, Home's fetch is done, and the
        // dismissed minute must not have been posted again.
        final long next = server.addNotification(now + 3600000, now + 3660000);
        launch(HomeActivity.class, null);
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                return DbNotification.getNotification(next) != null;
            }
        });
        assertNull(notifications().getNotification(tag, 100));
    }

    /**
     * Polls until some scheduled alarm's saved intent targets the receiver class; if several
     * match, the last one in the list wins.
     */
    private ScheduledAlarm alarmFor(final Class<?> receiver) {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A one-element array lets the anonymous Condition hand the match back, because captured
        // locals must be final.
        final ScheduledAlarm[] found = new ScheduledAlarm[1];
        waitFor(new Condition() {
            @Override
            public boolean holds() {
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                        found[0] = alarm;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Fires the alarm when its time comes, as the system does. */
    private void fire(ScheduledAlarm alarm) throws InterruptedException {
        // Sleeps until one millisecond past the trigger time; Math.max keeps the sleep at zero
        // when that time has already passed.
        Thread.sleep(Math.max(0, alarm.triggerAtTime + 1 - System.currentTimeMillis()));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
    }
}
