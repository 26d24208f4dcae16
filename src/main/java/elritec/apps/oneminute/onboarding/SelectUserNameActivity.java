/*
 * Collects a display name, saves the trimmed value under userName in preferences and returns
 * RESULT_OK to the caller, with no network call. The watcher recolors the submit button, and the
 * click handler enforces the same rule of more than two characters.
 */
package elritec.apps.oneminute.onboarding;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.util.Preferences;

/**
 * Activity to take user's user name input.
 */
public class SelectUserNameActivity extends AppCompatActivity {

    private EditText input;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_user_name_activity);
        input = (EditText) findViewById(R.id.username_input);
        submitButton = (Button) findViewById(R.id.button);
        // The name is prefilled before the watcher is attached, so the button keeps its layout
        // colors until the first edit.
        String existingUserName = Preferences.getString(this, "userName", "");
        if (!TextUtils.isEmpty(existingUserName)) {
            input.setText(existingUserName);
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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
                    // Reuses the handle error string for a name shorter than three characters
                    // after trimming.
                    Toast.makeText(SelectUserNameActivity.this, R.string.handle_too_short_error, Toast.LENGTH_SHORT).show();
                } else {
                    Preferences.getSharedPreferencesEditor(SelectUserNameActivity.this)
                            .putString("userName", input.getText().toString().trim())
                            .apply();
                    // Returns the launching intent unchanged as result data; the name is not put
                    // into it and lives only in preferences.
                    setResult(RESULT_OK, getIntent());
                    finish();
                }

            }
        });
    }

    private void updateSubmitButtonEnabled(boolean enabled) {
        submitButton.setBackgroundColor(
                getResources().getColor(enabled ? R.color.select_username_button_active_bg : R.color.select_username_button_inactive_bg));
        submitButton.setTextColor(
                getResources().getColor(enabled ? R.color.select_username_button_active_text : R.color.select_username_button_inactive_text));
    }

    private boolean hasMoreThanTwoChars(CharSequence s) {
        // Length 3 or more passes: "Al" fails and "Ali" passes.
        return !(s == null || s.length() <= 2);
    }

}
