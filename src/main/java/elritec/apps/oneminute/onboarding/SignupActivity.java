/*
 * Registers a new account from three text fields and, on a clean server reply, saves the
 * credentials locally and moves on to phone registration. The done button shows a spinner, then
 * sends handle, email and password through the shared API handler. The callback dismisses that
 * spinner and picks the next step: an error string in the reply, or a transport failure, shows an
 * alert; otherwise preferences are written and the screen finishes. Each field shows an inline
 * "cannot be empty" error when it loses focus while empty, and a second button opens the login
 * screen.
 */
package elritec.apps.oneminute.onboarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HandleResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.friends.PhoneRegistrationActivity;
import elritec.apps.oneminute.util.Preferences;

public class SignupActivity extends AppCompatActivity {

    private OneMinApis oneMinApis;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
        oneMinApis = OneMinApisUtil.getApisHandler(this);

        final EditText userNameInput = (EditText) findViewById(R.id.username_input);
        final EditText emailInput = (EditText) findViewById(R.id.email_input);
        final EditText passwordInput = (EditText) findViewById(R.id.password_input);
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each tap and kept in the field so the callback can
                // dismiss it. Because it can't be cancelled, it stays on screen until the callback
                // runs, which blocks another tap on done in the meantime.
                progressDialog = new ProgressDialog(SignupActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                final String handle = userNameInput.getText().toString();
                final String email = emailInput.getText().toString();
                final String password = passwordInput.getText().toString();
                oneMinApis.signup(handle, email, password, new Callback<HandleResponse>() {
                    @Override
                    public void success(HandleResponse handleResponse, Response response) {
                        progressDialog.dismiss();
                        // A successful HTTP reply can still carry a server error, so success alone
                        // does not mean the account was created. Any non-empty error text is shown
                        // to the user as is.
                        if (!TextUtils.isEmpty(handleResponse.error)) {
                            showErrorDialog(handleResponse.error);
                        } else {
                            // The handle is stored lowercased, while the request sent it as typed.
                            // commit() writes synchronously, so the values are in place before the
                            // next activity starts.
                            Preferences.getSharedPreferencesEditor(SignupActivity.this)
                                    .putBoolean("onboardingTosAgreed", true)
                                    .putString("userHandle", handle.toLowerCase())
                                    .putString("myEmail", email)
                                    .putString("myPassword", password)
                                    .commit();
                            Intent signupCompleteIntent = new Intent(SignupActivity.this,
                                    PhoneRegistrationActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses a PhoneRegistrationActivity already
                            // in the task and drops whatever sits above it, instead of stacking
                            // another copy. finish() then takes this screen off the back stack.
                            signupCompleteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(signupCompleteIntent);
                            finish();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressDialog.dismiss();
                        // A network or HTTP failure carries no text meant for the user here, so a
                        // generic message is shown.
                        showErrorDialog(getString(R.string.generic_error));
                    }
                });
            }
        });
        findViewById(R.id.existing_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signup screen is not finished, so pressing back from login returns here.
                startActivity(new Intent(SignupActivity.this, LoginActivity.class));
            }
        });
        userNameInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.username_input_hint));
        emailInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.email_input_hint));
        passwordInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.password_input_hint));
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(SignupActivity.this)
                .setMessage(errorMessage)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Sets or clears a field's inline error each time focus leaves it. fieldName is the string
     * resource id of the field's label, which is put into the message; for example, the username
     * hint is inserted into cannot_be_empty_format.
     */
    private class CannotEmptyErrorSetter implements View.OnFocusChangeListener {

        @StringRes private final int fieldName;

        public CannotEmptyErrorSetter(@StringRes int fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && v instanceof EditText) {
                EditText input = (EditText) v;
                // Passing null clears an earlier error once the field has text.
                input.setError(TextUtils.isEmpty(input.getText()) ?
                        getString(R.string.cannot_be_empty_format, getString(fieldName)) : null);
            }
        }
    }
}
