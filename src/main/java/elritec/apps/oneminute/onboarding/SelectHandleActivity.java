/*
 * Collects a handle, sends the trimmed value to the backend and, on acceptance, stores it and
 * moves on to friend finding from contacts, unless contact upload is already allowed and
 * permitted. The text watcher only recolors the submit button. The click handler repeats the
 * length check, shows a blocking progress dialog during the request and passes the reply to
 * handleResponse.
 */
package elritec.apps.oneminute.onboarding;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HandleResponse;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.friends.FindFriendOnContactsActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.PermissionUtil;
import elritec.apps.oneminute.util.Preferences;

/**
 * Activity to take user's handle input.
 */
public class SelectHandleActivity extends AppCompatActivity {

    private EditText input;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_handle_activity);
        input = (EditText) findViewById(R.id.handle_input);

        submitButton = (Button) findViewById(R.id.button);
        // The stored handle is filled in before the watcher is attached, so prefilling does not
        // recolor the button.
        String existingHandle = Preferences.getString(this, "userHandle", "");
        if (!TextUtils.isEmpty(existingHandle)) {
            input.setText(existingHandle);
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the raw text while submission trims it: "  a" colors the button active
                // but is then rejected with the too-short toast.
                updateSubmitButtonEnabled(hasMoreThanTwoChars(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasMoreThanTwoChars(input.getText().toString().trim())) {
                    Toast.makeText(SelectHandleActivity.this, R.string.handle_too_short_error, Toast.LENGTH_SHORT).show();
                } else {
                    final ProgressDialog dialog = new ProgressDialog(SelectHandleActivity.this);
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.show();
                    // Only the colors change and the button stays clickable; the non-cancelable
                    // dialog is what stops repeat taps until the request ends.
                    updateSubmitButtonEnabled(false);
                    OneMinApisUtil.getApisHandler(SelectHandleActivity.this).updateHandle(input.getText().toString().trim(), new Callback<HandleResponse>() {
                        @Override
                        public void success(HandleResponse handleResponse, Response response) {
                            dialog.dismiss();
                            handleResponse(handleResponse, response);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            dialog.dismiss();
                            // Restores the button color from the current untrimmed text. It then
                            // shows the network message for NETWORK errors and the generic one for
                            // anything else.
                            updateSubmitButtonEnabled(hasMoreThanTwoChars(input.getText()));
                            Logger.error("failed to update handle", error);
                            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                                Toast.makeText(SelectHandleActivity.this, R.string.generic_network_error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SelectHandleActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                }

            }
        });


    }

    private void handleResponse(HandleResponse updateHandleResponse, Response response) {
        // A null handle counts as rejection even when the HTTP call succeeded. The server's error
        // text is shown when present, otherwise a generic message.
        if (updateHandleResponse.handle == null) {
            new AlertDialog.Builder(SelectHandleActivity.this)
                    .setTitle(R.string.generic_error)
                    .setMessage(TextUtils.isEmpty(updateHandleResponse.error) ? getString(R.string.generic_error) : updateHandleResponse.error)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else {
            Preferences.getSharedPreferencesEditor(this)
                    .putString("userHandle", updateHandleResponse.handle)
                    .apply();
            // If contact upload was already allowed and READ_CONTACTS is granted, the friend step
            // is skipped; either way this activity finishes.
            if (Preferences.getBoolean(this, "allowContactUpload", false) &&
                    new PermissionUtil(this).isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
                Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                startActivity(new Intent(this, FindFriendOnContactsActivity.class));
                finish();

            }
        }
    }

    private void updateSubmitButtonEnabled(boolean enabled) {
        // Only background and text colors change; the button's enabled state is never set in this
        // class.
        submitButton.setBackgroundColor(
                getResources().getColor(enabled ? R.color.select_username_button_active_bg : R.color.select_username_button_inactive_bg));
        submitButton.setTextColor(
                getResources().getColor(enabled ? R.color.select_username_button_active_text : R.color.select_username_button_inactive_text));
    }

    private boolean hasMoreThanTwoChars(CharSequence s) {
        // True only for length 3 or more: "ab" gives false, "abc" gives true and null gives false.
        return !(s == null || s.length() <= 2);
    }

}
