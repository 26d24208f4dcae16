/*
 * Runs the first-launch flow: it registers the user with the backend if needed, reads a referral
 * link through Branch, and shows a terms panel whose signup button opens SignupActivity.
 * Registration and the Branch session are asynchronous, and both feed maySendReferralInfo, which
 * posts the referral only once the referrer id and a stored userId both exist. The
 * onboardingIntroCompleted and onboardingTosAgreed flags drive mayHandleTosAgreementUI, which
 * forwards to HomeActivity once the terms are agreed. They also drive the static
 * redirectToOnBoardingIfNotCompleted, which another screen can call to send the user back here.
 */
package elritec.apps.oneminute.onboarding;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.OneMinAuthHelper;
import elritec.apps.oneminute.api.User;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class OnBoardingActivity extends AppCompatActivity {

    private static final int NOTIFICATION_ID_ONBOARDING = 1000;

    private OneMinAuthHelper authHelper;

    private View tosAgreeViewContainer;
    private ImageView splashImage;
    private TextView signUpButton, tosAgreeTextView;
    private CountDownTimer listViewAutoScrollTimer;

    /**
     * Referrer id from the Branch session. It is null until onInitFinished runs, and stays null
     * when the link carries no user_id.
     */
    private String referredUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OneSignal.init(this, "YOUR_GOOGLE_PROJECT_NUMBER", "YOUR_ONESIGNAL_APP_ID");

        setContentView(R.layout.onboarding_activity);

        splashImage = (ImageView) findViewById(R.id.splash_image);
        tosAgreeViewContainer = findViewById(R.id.tos_agree_view_container);
        tosAgreeTextView = (TextView) findViewById(R.id.tos_agree_text);
        signUpButton = (TextView) findViewById(R.id.signup_button);
        final View loginButton = findViewById(R.id.login_button);
        final View existingAccountButton = findViewById(R.id.existing_account_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnBoardingActivity.this, LoginActivity.class));
            }
        });

        existingAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnBoardingActivity.this, LoginActivity.class));
            }
        });

        authHelper = new OneMinAuthHelper(getApplicationContext());

        // Skipped when the helper reports an existing user. On success the referral post is tried
        // again, since the Branch callback may have arrived first and found no userId yet.
        if (!authHelper.isUserRegistered()) {
            authHelper.register(this, new Callback<User>() {
                @Override
                public void success(User user, Response response) {
                    Logger.debug("registration ok");
                    maySendReferralInfo();

                }

                @Override
                public void failure(RetrofitError error) {
                    if (isFinishing()) {
                        Toast.makeText(getApplicationContext(),
                                "Error happens during preparing a magical experience for you. Please try" +
                                        " re-installing app ;(",
                                Toast.LENGTH_LONG).show();
                    } else {
                        OnBoardingDialogs.errorQuitDialog(OnBoardingActivity.this).show();
                    }
                    Logger.error("reg failure", error);
                }
            });
        }


        // Written before mayHandleTosAgreementUI below, which checks the same key, so this path
        // goes on to the terms panel or to HomeActivity.
        Preferences.getSharedPreferencesEditor(this).putBoolean("onboardingIntroCompleted", true).apply();

        Amplitude.logEvent("Intro tour started");

        mayHandleTosAgreementUI();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);   //Branch will get this intent.getData queried in onStart;
        // Re-checks the flags, because with SINGLE_TOP a redirect reaches an existing instance
        // here rather than in onCreate.
        mayHandleTosAgreementUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After the user returns from the signup or login screens the terms flag may now be set,
        // so this check can forward straight to HomeActivity.
        mayHandleTosAgreementUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Branch branch = Branch.getInstance(getApplicationContext());
        // Runs on every start with the current intent's data, so a link delivered through
        // onNewIntent is read too. On success the referrer id is stored and the referral post
        // attempted.
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    // report error
                    Logger.error("BranchIo failed to get data", error.getMessage());
                } else {
                    referredUserId = extractUserId(referringParams);
                    Logger.debug("referred by " + referredUserId);
                    maySendReferralInfo();
                }
            }
        }, getIntent().getData(), this);
    }

    @Nullable
    private String extractUserId(JSONObject referringParams) {
        String userId = null;
        try {
            if (referringParams != null) {
                if (referringParams.has("user_id")) {
                    userId = referringParams.getString("user_id");
                }
            }
        } catch (Exception e) {
            Logger.error("BranchIo failed to get uid", e);
        }
        return userId;
    }

    private void maySendReferralInfo() {
        // Both values must be non-empty. With referredUserId "abc" but no stored userId
        // (registration still pending) it returns, and the registration callback calls it again
        // later. The result is only logged and a failure is not retried.
        final String myId = Preferences.getString(this, "userId", "");
        if (TextUtils.isEmpty(referredUserId) || TextUtils.isEmpty(myId)) return;

        OneMinApisUtil.getApisHandler(this).postReferred(referredUserId, new Callback<Void>() {

            @Override
            public void success(Void aVoid, Response response) {
                Logger.debug("post referral success");

            }

            @Override
            public void failure(RetrofitError error) {
                Logger.error("failed", error);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session follows the foreground lifecycle and is ended in onPause.
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (listViewAutoScrollTimer != null)
            listViewAutoScrollTimer.cancel();
        super.onDestroy();
    }

    /**
     * Static helper to move user to onboarding screen.
     *
     * @param context to check user and start Onboarding activity from
     * @return true if redirected
     */
    public static boolean redirectToOnBoardingIfNotCompleted(Context context) {
        // Redirects only when completedOnBoarding is false and the intro or terms flag is false.
        // For example, completed false, intro true and terms false redirects, while completed true
        // never does. CLEAR_TOP with SINGLE_TOP reuses an OnBoardingActivity already on top, which
        // then gets onNewIntent.
        boolean redirected = false;
        if (!Preferences.getBoolean(context, "completedOnBoarding", false) &&
                (!Preferences.getSharedPreferences(context)
                        .getBoolean("onboardingIntroCompleted", false)
                        || !Preferences.getSharedPreferences(context).getBoolean("onboardingTosAgreed", false))
                ) {
            Intent intent = new Intent(context, OnBoardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            redirected = true;
        }
        return redirected;
    }

    private void fadeIn(View view, long duration) {
        fadeIn(view, duration, null);
    }

    private void fadeIn(View view, long duration, Animator.AnimatorListener listener) {
        // Animates alpha from 0 to 1 over the given milliseconds and makes the view visible right
        // after start, so the view fades in.
        ValueAnimator tosFade = ObjectAnimator.ofFloat(view, "alpha", 0f, 1);
        tosFade.setDuration(duration);
        if (listener != null)
            tosFade.addListener(listener);
        tosFade.start();
        view.setVisibility(View.VISIBLE);
    }

    private void mayHandleTosAgreementUI() {
        // Does nothing until the intro flag is set. With the terms agreed it hands off to
        // HomeActivity and finishes. Otherwise the terms panel fades in over 1500 ms,
        // LinkMovementMethod makes the links in its HTML text clickable, and signup opens
        // SignupActivity.
        if (Preferences.getBoolean(this, "onboardingIntroCompleted", false)) {
            if (Preferences.getBoolean(this, "onboardingTosAgreed", false)) {
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            } else {
                fadeIn(tosAgreeViewContainer, 1500);

                tosAgreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
                tosAgreeTextView.setText(Html.fromHtml(getResources().getString(R.string.onboarding_tos_links_text)));
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(OnBoardingActivity.this, SignupActivity.class));
                    }
                });
            }
        }
    }

}
