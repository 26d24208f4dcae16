/*
 * Signs a user in with a username or email and a password. The login button shows a blocking
 * progress dialog and calls the login API. On success it stores the session in preferences,
 * re-registers for GCM push and replaces the task with HomeActivity; a server error text or a
 * network failure is shown in a dialog and keeps the user on this screen.
 */
package elritec.apps.oneminute.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.LoginResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Preferences;

public class LoginActivity extends AppCompatActivity {

    private OneMinApis oneMinApis;
    /**
     * Created anew on each tap and dismissed by whichever callback runs.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);
        oneMinApis = OneMinApisUtil.getApisHandler(this);

        final EditText userNameOrEmailInput = (EditText) findViewById(R.id.username_or_email_input);
        final EditText passwordInput = (EditText) findViewById(R.id.password_input);

        findViewById(R.id.login_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        // The dialog can't be cancelled, so the user can't start a second login
                        // while a request is running.
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        oneMinApis.login(userNameOrEmailInput.getText().toString(), passwordInput.getText().toString(),
                                new Callback<LoginResponse>() {
                                    @Override
                                    public void success(LoginResponse loginResponse, Response response) {
                                        progressDialog.dismiss();

                                        // A response can succeed at the HTTP level yet carry an
                                        // error text, which is shown as it comes.
                                        if (!TextUtils.isEmpty(loginResponse.getError())) {
                                            showErrorDialog(loginResponse.getError());
                                        } else {
                                            // Store credentials
                                            Preferences.getSharedPreferencesEditor(LoginActivity.this)
                                                    .putBoolean("onboardingTosAgreed", true)
                                                    .putString("userHandle", loginResponse.getHandle())
                                                    .putString("userId", loginResponse.getId())
                                                    .putString("requestUserToken", loginResponse.getSessionToken()).commit();

                                            // Update GCM token
                                            GcmRegistrationHelper gcmRegistrationHelper = new GcmRegistrationHelper(LoginActivity.this);
                                            // Clearing the stored registration id makes
                                            // registerGcmIfNecessary find an empty id and fetch a
                                            // new token when Play Services is available.
                                            gcmRegistrationHelper.clearStoredGcmInfo();
                                            gcmRegistrationHelper.registerGcmIfNecessary();

                                            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                            // CLEAR_TASK with NEW_TASK starts HomeActivity in a
                                            // fresh task, so Back from home doesn't return to this
                                            // screen.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        progressDialog.dismiss();
                                        // Every network or HTTP failure shows the same generic
                                        // message.
                                        showErrorDialog(getString(R.string.generic_error));
                                    }
                                });
                    }
                }
        );
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(LoginActivity.this).setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
