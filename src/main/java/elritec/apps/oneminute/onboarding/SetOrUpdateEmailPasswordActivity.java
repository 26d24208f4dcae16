/*
 * Shows email and password fields prefilled from preferences and, on done, sends them to the
 * backend unless both are non-empty and unchanged, in which case it just finishes. A successful
 * reply without an error string saves both values, sets onboardingTosAgreed and opens HomeActivity
 * on a cleared stack. That flag is the one OnBoardingActivity checks before forwarding home. An
 * inner focus listener marks a field with an error when it is left empty.
 */
package elritec.apps.oneminute.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HandleResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

/**
 * Activity to collect info and update user's email and password via Rest API.
 */

public class SetOrUpdateEmailPasswordActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and reused for each submit.
     */
    private OneMinApis oneMinApis;
    /**
     * Replaced on every submit; the callbacks dismiss whichever dialog was created last.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_email_pass_activity);
        oneMinApis = OneMinApisUtil.getApisHandler(this);

        final EditText emailInput = (EditText) findViewById(R.id.email_input);
        final EditText passwordInput = (EditText) findViewById(R.id.password_input);

        emailInput.setText(getStringOrEmpty("myEmail"));
        passwordInput.setText(getStringOrEmpty("myPassword"));

        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if no change, simply finish
                final String email = emailInput.getText().toString();
                final String password = passwordInput.getText().toString();

                if (TextUtils.isEmpty(email)
                        || TextUtils.isEmpty(password)
                        || !(email.equals(getStringOrEmpty("myEmail"))
                        && password.equals(getStringOrEmpty("myPassword")))
                        ) {
                    progressDialog = new ProgressDialog(SetOrUpdateEmailPasswordActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    oneMinApis.setEmailAndPass(
                            "",
                            email,
                            password,
                            true, new Callback<HandleResponse>() {
                                @Override
                                public void success(HandleResponse handleResponse, Response response) {
                                    progressDialog.dismiss();
                                    // A non-empty error in the body means the server refused the
                                    // change even though HTTP succeeded; nothing is saved.
                                    if (!TextUtils.isEmpty(handleResponse.error))
                                        showErrorDialog(handleResponse.error);
                                    else {
                                        // commit writes synchronously, so the values and the terms
                                        // flag are stored before HomeActivity starts.
                                        Preferences.getSharedPreferencesEditor(SetOrUpdateEmailPasswordActivity.this)
                                                .putBoolean("onboardingTosAgreed", true)
                                                .putString("myEmail", email)
                                                .putString("myPassword", password).commit();
                                        Toast.makeText(SetOrUpdateEmailPasswordActivity.this,
                                                R.string.successful_update_toast,
                                                Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(SetOrUpdateEmailPasswordActivity.this,
                                                HomeActivity.class);
                                        // If HomeActivity is already in the task, the activities
                                        // above it, this one included, are removed and that
                                        // instance is reused.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    progressDialog.dismiss();
                                    // Transport and HTTP failures show only a generic message; the
                                    // specific error goes to the log.
                                    showErrorDialog(getString(R.string.generic_error));
                                    Logger.error("Failed to update email/pass", error);
                                }
                            });
                } else {
                    finish();
                }
            }
        });
        emailInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.email_input_hint));
        passwordInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.password_input_hint));
    }

    private String getStringOrEmpty(String key) {
        return Preferences.getString(this, key, "");
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(this).setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null).show();
    }


    /**
     * Validates when a field loses focus, not when the form is submitted.
     */
    private class CannotEmptyErrorSetter implements View.OnFocusChangeListener {

        @StringRes
        private final int fieldName;

        public CannotEmptyErrorSetter(int fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && v instanceof EditText) {
                EditText input = ((EditText) v);
                // Setting null clears an earlier error once the field has text again; views that
                // are not EditText are ignored.
                input.setError(TextUtils.isEmpty(input.getText()) ?
                        getString(R.string.cannot_be_empty_format, getString(fieldName)) : null);
            }
        }
    }
}
