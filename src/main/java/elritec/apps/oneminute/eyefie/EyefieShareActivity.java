/*
 * Shows the eyefie screen. Before a photo exists, its action button opens the camera. Once the
 * eyefieImageFileName preference is set, the screen shows the saved image cut into a circle inside
 * a frame, a share message with the user's handle, and share and retry buttons. The camera
 * activity comes back here through onNewIntent, which refreshes the views from preferences.
 * Sharing captures the root view as a bitmap after a short delay and hands it to ShareUtils.
 */
package elritec.apps.oneminute.eyefie;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.squareup.picasso.Picasso;

import java.io.File;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.util.Preferences;
import elritec.apps.oneminute.util.ShareUtils;

public class EyefieShareActivity extends AppCompatActivity {

    private ImageView eyefieFrameView;
    private ImageView eyeImageView;
    private TextView actionButton;
    private TextView messageText;
    private ImageView retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eyefie_share_activity);

        eyefieFrameView = (ImageView) findViewById(R.id.eyefie_frame);
        eyeImageView = (ImageView) findViewById(R.id.eyefie_eye);
        actionButton = (TextView) findViewById(R.id.action_button);
        messageText = (TextView) findViewById(R.id.description_text);
        retryButton = (ImageView) findViewById(R.id.retry_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored file name decides the button's role, in step with the text
                // updateViews set: share once a photo exists, otherwise open the camera.
                if (Preferences.contains(EyefieShareActivity.this, "eyefieImageFileName")) {
                    captureScreenshotAndShare();
                } else {
                    startActivity(new Intent(EyefieShareActivity.this, EyefieCameraActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        // Retry always opens the camera; a new capture replaces the stored photo and comes back
        // through onNewIntent.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EyefieShareActivity.this, EyefieCameraActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // With no stored file name, updateViews changes nothing and the views stay as the layout
        // inflated them.
        updateViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; updateViews then picks up the file name the camera
        // just stored, because this instance was reused rather than recreated.
        setIntent(intent);
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    private void updateViews() {
        if (Preferences.contains(this, "eyefieImageFileName")) {
            // The key was checked just above, so the stored name is used and the empty default is
            // not reached.
            File image = EyefieCameraActivity.getEyefieFile(this, Preferences.getString(this, "eyefieImageFileName", ""));
            // Picasso loads the file in the background and applies CircleTransform before putting
            // the image into the view.
            Picasso.with(this).load(image).transform(new CircleTransform()).into(eyeImageView);
            eyefieFrameView.setImageResource(R.drawable.eyefie_after);
            retryButton.setVisibility(View.VISIBLE);
            // When no handle is stored, the message gets an empty string instead of an at-sign
            // prefix.
            String userHandle = Preferences.contains(this, "userHandle") ? "@" +
                    Preferences.getString(this, "userHandle", "") : "";
            messageText.setText(getString(R.string.eyefie_share_message, userHandle));
            actionButton.setText(R.string.eyefie_share_button);
        }
    }

    private void captureScreenshotAndShare() {
        // The Handler is bound to the main thread, since this runs from a click, so the capture
        // later runs on the main thread after the dialog is shown.
        final ProgressDialog dialog = ShareUtils.showProgressDialog(this);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = EyefieShareActivity.this.findViewById(R.id.RootView);
                // Enabling the drawing cache renders the root view into a bitmap, which is copied
                // before the cache is turned off again.
                v.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
                v.setDrawingCacheEnabled(false);

                ShareUtils.saveBitmapAndShare(EyefieShareActivity.this, bitmap);
                // The dialog is dismissed only after the bitmap has been handed to ShareUtils.
                dialog.dismiss();
            }
        }, 20);
    }
}
