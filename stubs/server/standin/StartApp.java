/*
 * The start command (README): does the host's part of starting the app under Robolectric, which plays the phone.
 * It starts the stand-in server, points the app's settings at it, resolves the manifest's MAIN/LAUNCHER intent and
 * launches that activity as a phone's launcher would, follows the activities the app starts, lets the app run its
 * calls, then prints the screen's texts and writes a picture of it to target/start-screen.png.
 * Run with `mvn -q test -Dtest=StartApp`; its name keeps plain `mvn test` from running it.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import elritec.apps.oneminute.util.Preferences;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.get();
        Application app = RuntimeEnvironment.getApplication();
        Preferences.getSharedPreferencesEditor(app)
                .putString("apiEndpoint", server.apiUrl())
                .putString("versionInfoUrl", server.versionFileUrl())
                .commit();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // As the system does, an activity that finishes in onCreate is destroyed without being shown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            Activity started = controller.get();
            if (started.isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
                shown = started;
            }
            runFor(1);
            intent = shadowOf(started).getNextStartedActivity();
        }
        runFor(3);

        System.out.println("Showing: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", "start-screen.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
    }

    /** Lets the main looper run the app's timers, animations and server replies for that many seconds. */
    private static void runFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
