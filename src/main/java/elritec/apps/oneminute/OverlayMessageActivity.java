/*
 * Shows a message screen built from a layout resource. Callers get the intent from
 * createIntentWithLayout, which stores the layout id under a private extra key; onCreate inflates
 * that layout and finishes when the content root is tapped.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows the layout given in the intent over the app (translucent theme in the manifest) and closes
 * on a tap anywhere.
 */
public class OverlayMessageActivity extends AppCompatActivity {

    private static final String EXTRA_KEY_LAYOUT_ID = "overlayMessageActivity:layoutId";

    public static Intent createIntentWithLayout(Context context, @LayoutRes int layoutId) {
        Intent intent = new Intent(context, OverlayMessageActivity.class);
        intent.putExtra(EXTRA_KEY_LAYOUT_ID, layoutId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fallback 0 is not a layout resource, so the intent must carry the extra, which
        // createIntentWithLayout always sets.
        setContentView(getIntent().getIntExtra(EXTRA_KEY_LAYOUT_ID, 0));
        // The listener sits on the content frame that holds the inflated layout, so a tap on a
        // child that handles clicks itself does not close the screen.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
