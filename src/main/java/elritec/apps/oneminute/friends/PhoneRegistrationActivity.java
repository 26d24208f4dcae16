/*
 * Runs a two-step phone verification screen. The user picks a country and enters a number, and the
 * continue button sends the country's area code joined to that number to verifyPhoneNumber; on
 * success the code field fades in and the returned id is kept in verifyPhoneId. Once that id is
 * nonzero, the same button sends the typed code with the id to confirmPhonePin. A verified answer
 * saves a flag and the number in preferences, then replaces this screen with
 * FindFriendOnContactsActivity. The starting country comes from the SIM's country ISO code, or
 * else the last supported country, and skip goes straight to the contacts screen.
 */
package elritec.apps.oneminute.friends;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.ConfirmPinResponse;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.VerifyPhoneResponse;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;
import elritec.apps.oneminute.util.TwilioUtils;

public class PhoneRegistrationActivity extends AppCompatActivity {

    /**
     * When an EditText loses focus while blank, sets an error that names the field; when it loses
     * focus holding text, clears that error. Gaining focus changes nothing.
     */
    private class CannotEmptyErrorSetter implements View.OnFocusChangeListener {

        /**
         * String resource for the field's display name, inserted into the cannot_be_empty_format
         * message.
         */
        @StringRes
        private final int fieldName;

        public CannotEmptyErrorSetter(@StringRes int fieldName) {
            this.fieldName = fieldName;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (!hasFocus && view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(TextUtils.isEmpty(editText.getText())
                        ? getString(R.string.cannot_be_empty_format, getString(fieldName))
                        : null);
            }
        }
    }

    private OneMinApis oneMinApis;
    private TextView countryPicker;
    private ProgressDialog progressDialog;
    /**
     * Area code plus number sent in the first step, kept so that a confirmed pin stores the same
     * number in preferences.
     */
    private String phoneNumberForVerification;
    /**
     * Set by the startup default or by a popup pick; stays null when no supported countries exist,
     * which blocks the first step.
     */
    private Country selectedCountry;
    /**
     * Id returned by verifyPhoneNumber; zero until the first step succeeds, and the continue
     * button uses it to choose which step to run.
     */
    private long verifyPhoneId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_registration_activity);

        oneMinApis = OneMinApisUtil.getApisHandler(this);
        countryPicker = (TextView) findViewById(R.id.country_picker);
        final EditText phoneNumberInput = (EditText) findViewById(R.id.phone_number_input);
        final EditText verificationCodeInput = (EditText) findViewById(R.id.verification_code_input);
        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyPhoneId == 0) {
                    final Country country = selectedCountry;
                    String phoneNumber = phoneNumberInput.getText().toString().trim();
                    // Needs a country with a non-empty area code and a non-blank number; for
                    // example, area code "44" and number " 7700 " become "447700".
                    if (country != null && !TextUtils.isEmpty(country.getAreaCode()) && !TextUtils.isEmpty(phoneNumber)) {
                        phoneNumberForVerification = country.getAreaCode() + phoneNumber;
                        progressDialog = new ProgressDialog(PhoneRegistrationActivity.this);
                        // The indeterminate dialog cannot be dismissed by the user, so the screen
                        // stays blocked until one of the callbacks dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        oneMinApis.verifyPhoneNumber(phoneNumberForVerification, new Callback<VerifyPhoneResponse>() {
                            @Override
                            public void success(VerifyPhoneResponse verifyPhoneResponse, Response response) {
                                progressDialog.dismiss();
                                // The id is taken only when the code field is not yet visible; a
                                // response that arrives after the field is shown leaves
                                // verifyPhoneId unchanged.
                                if (verificationCodeInput.getVisibility() != View.VISIBLE) {
                                    fadeIn(verificationCodeInput, 400);
                                    verifyPhoneId = verifyPhoneResponse.id;
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressDialog.dismiss();
                                Logger.error("Failed to verify phone", error);
                                showErrorDialog(getString(R.string.verify_phone_error_message));
                            }
                        });
                    } else {
                        Toast.makeText(PhoneRegistrationActivity.this, R.string.msg_select_country_and_enter_phone_number,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Second step: from here on the number field is ignored, and only the code and
                    // the stored id are sent.
                    final String verificationCode = verificationCodeInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(verificationCode)) {
                        progressDialog = new ProgressDialog(PhoneRegistrationActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                        oneMinApis.confirmPhonePin(verificationCode, verifyPhoneId, new Callback<ConfirmPinResponse>() {
                            @Override
                            public void success(ConfirmPinResponse confirmPinResponse, Response response) {
                                progressDialog.dismiss();
                                // An unverified answer leaves the screen and verifyPhoneId in
                                // place, so the user can type another code and retry.
                                if (confirmPinResponse.verified) {
                                    // Persist the phone state.
                                    Preferences.getSharedPreferencesEditor(PhoneRegistrationActivity.this)
                                            .putBoolean("twilioPhoneVerified", true)
                                            .putString("userPhoneNumber", phoneNumberForVerification)
                                            .apply();

                                    // finish() removes this screen, so going back from the
                                    // contacts screen does not return to verification.
                                    startActivity(new Intent(PhoneRegistrationActivity.this, FindFriendOnContactsActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(PhoneRegistrationActivity.this, R.string.incorrect_verification_code,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                progressDialog.dismiss();
                                Logger.error("Failed to confirm pin", error);
                                showErrorDialog(getString(R.string.confirm_pin_error_message));
                            }
                        });
                    } else {
                        Toast.makeText(PhoneRegistrationActivity.this, R.string.msg_enter_verification_code, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        countryPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap and anchored to the picker text.
                final ListPopupWindow listPopupWindow = new ListPopupWindow(PhoneRegistrationActivity.this);
                listPopupWindow.setAnchorView(countryPicker);
                listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Object selectedItem = parent.getAdapter().getItem(position);
                        // Only Country items update the selection; the popup closes either way.
                        if (selectedItem instanceof Country) {
                            selectedCountry = (Country) selectedItem;
                            countryPicker.setText(selectedCountry.toString());
                        }
                        listPopupWindow.dismiss();
                    }
                });

                // A null country list is treated as empty, giving a popup with no rows.
                Country[] countries = TwilioUtils.getSupportedCountries();
                if (countries == null) {
                    countries = new Country[0];
                }
                ArrayAdapter<Country> arrayAdapter = new ArrayAdapter<Country>(PhoneRegistrationActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, countries);
                listPopupWindow.setAdapter(arrayAdapter);

                // Set the current country as selected.
                if (selectedCountry != null) {
                    for (int i = 0; i < arrayAdapter.getCount(); i++) {
                        // Matches on name, ignoring case, to highlight the current country when
                        // the list opens.
                        if (arrayAdapter.getItem(i).getName().equalsIgnoreCase(selectedCountry.getName())) {
                            listPopupWindow.setSelection(i);
                            break;
                        }
                    }
                }

                listPopupWindow.show();
            }
        });
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PhoneRegistrationActivity.this, FindFriendOnContactsActivity.class));
                finish();
            }
        });

        // Chooses the starting country; with no supported countries, the picker label stays
        // unchanged.
        Country[] countries = TwilioUtils.getSupportedCountries();
        if (countries == null) {
            countries = new Country[0];
        }
        if (selectedCountry != null) {
            countryPicker.setText(selectedCountry.toString());
        } else if (countries.length > 0) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String countryIsoCode = telephonyManager.getSimCountryIso();
                for (Country country : countries) {
                    // Compared with the SIM ISO code ignoring case, so a SIM code "us" matches a
                    // country whose ISO code is "US".
                    if (country.getIso().equalsIgnoreCase(countryIsoCode)) {
                        selectedCountry = country;
                        break;
                    }
                }
                if (selectedCountry == null) {
                    // If no country matches the SIM, the last entry in the list is used.
                    selectedCountry = countries[countries.length - 1];
                }
            } else {
                selectedCountry = countries[countries.length - 1];
            }
            countryPicker.setText(selectedCountry.toString());
        }

        // Each field shows its empty-field error when it is left blank.
        phoneNumberInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.phone_number));
        verificationCodeInput.setOnFocusChangeListener(new CannotEmptyErrorSetter(R.string.verification_code));
    }

    /**
     * Animates alpha from 0 to 1 over the given number of milliseconds; the caller passes 400. The
     * view is made visible just after the animation starts, so it appears from transparent.
     */
    private void fadeIn(View view, long animationDuration) {
        ValueAnimator alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        alphaAnimation.setDuration(animationDuration);
        alphaAnimation.start();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Modal message with an OK button that only closes the dialog.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
