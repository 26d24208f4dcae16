/*
 * Binds two switches to boolean preferences and mirrors each change to the server optimistically:
 * a click flips the stored value first, sets the switch to it, then sends the request. Each
 * failure callback captures the value that was sent and writes back its inverse to both the
 * preference and the switch. The back button only finishes the activity, and opening the screen
 * logs an Amplitude event.
 */
package elritec.apps.oneminute.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Toast;

import com.amplitude.api.Amplitude;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.onboarding.SetOrUpdateEmailPasswordActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Like-notification and push settings, kept in preferences and sent to the server, plus the way to
 * the email and password screen. A call that fails puts the setting back and shows generic_error.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Set in onCreate and shared by both switch handlers.
     */
    private OneMinApis oneMinApis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        oneMinApis = OneMinApisUtil.getApisHandler(this);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both settings are on until changed. toggleBooleanPreference reads an absent key as
        // !defaultValue, so it is passed false to match the shown true.
        final SwitchCompat likeSwitch = (SwitchCompat) findViewById(R.id.like_notification_switch);
        likeSwitch.setChecked(Preferences.getBoolean(this, "likeNotificationEnabled", true));
        likeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a fresh install the switch shows true and the absent key counts as true, so
                // the first click stores false and returns it.
                final boolean enabled = Preferences.toggleBooleanPreference(SettingsActivity.this, "likeNotificationEnabled", false);
                // The switch is set from the stored value rather than from its own click toggle,
                // so it shows what the preference now holds.
                likeSwitch.setChecked(enabled);
                // The like setting goes to the server as an int, 1 for on and 0 for off, while the
                // push setting below is sent as a boolean.
                oneMinApis.updateNotificationSettings("like", enabled ? 1 : 0, new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        Logger.debug("like notification setting updated: " + enabled);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error("failed to update like notification setting", error);
                        // Restores the value from before the click: if true was sent, false is
                        // written back, and apply() saves it asynchronously.
                        Preferences.getSharedPreferencesEditor(SettingsActivity.this).putBoolean("likeNotificationEnabled", !enabled).apply();
                        likeSwitch.setChecked(!enabled);
                        showError();
                    }
                });
            }
        });

        final SwitchCompat acceptPushSwitch = (SwitchCompat) findViewById(R.id.accept_push_switch);
        // Same default as the like switch: shown on while the key is absent.
        acceptPushSwitch.setChecked(Preferences.getBoolean(this, "acceptPushFromEveryone", true));
        acceptPushSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggled and stored the same way as the like setting, so a fresh install's first
                // click stores false.
                final boolean accept = Preferences.toggleBooleanPreference(SettingsActivity.this, "acceptPushFromEveryone", false);
                acceptPushSwitch.setChecked(accept);
                oneMinApis.updateAcceptPushSettings(accept, new Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        Logger.debug("accept push setting updated: " + accept);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.error("failed to update accept push setting", error);
                        // Puts back the pre-click value, as the like failure handler does.
                        Preferences.getSharedPreferencesEditor(SettingsActivity.this).putBoolean("acceptPushFromEveryone", !accept).apply();
                        acceptPushSwitch.setChecked(!accept);
                        showError();
                    }
                });
            }
        });

        findViewById(R.id.email_password_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, SetOrUpdateEmailPasswordActivity.class));
            }
        });

        // Logged on every onCreate, so a recreated activity logs it again.
        Amplitude.logEvent("Open settings view");
    }

    private void showError() {
        // A short generic toast, shared by both rollback paths.
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show();
    }
}
