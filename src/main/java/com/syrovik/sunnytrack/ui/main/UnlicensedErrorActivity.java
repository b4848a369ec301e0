package com.syrovik.sunnytrack.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.IntentUtils;

/**
 * Simple activity to inform the user that SunnyTrack is not licensed.
 * <p>
 * Depending on the intent extra {@code "extra_r"}, either a retry button that starts MainActivity again is shown, or
 * buttons to get the app and to contact support.
 */
public class UnlicensedErrorActivity extends AppCompatActivity {

    /**
     * Sets up the layout and the button handlers for either the retry or the error variant.
     *
     * @param savedInstanceState The saved state of the Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each branch assigns both button and onClickListener, so the single setOnClickListener
        // call at the end covers whichever layout was inflated.
        Button button;
        View.OnClickListener onClickListener;

        // Check if a retry of the license check was requested.
        if (getIntent().getExtras().getBoolean("extra_r", false)) {
            // Prepare a retry button and add an onClick handler that re-directs the user to the MainActivity to
            // try again.
            setContentView(R.layout.activity_unlicensed_retry);
            // This lookup has to follow setContentView, because the button exists only in the
            // layout inflated just above.
            button = findViewById(R.id.btRetry);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UnlicensedErrorActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so pressing back in the
                    // restarted MainActivity does not return here.
                    finish();
                }
            };
        } else {
            // Prepare the "Get app" button and add an onClick handler that opens the store.
            setContentView(R.layout.activity_unlicensed_error);
            Button getAppButton = findViewById(R.id.btGetApp);
            getAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.syrovik.sunnytrack.util.ViewUtils.openPlayStore(UnlicensedErrorActivity.this);
                }
            });
            // Also prepare the "Contact Support" button here...
            button = findViewById(R.id.btContactSupport);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentUtils.contactSupport(UnlicensedErrorActivity.this,
                            getString(R.string.unlicensed));
                }
            };
        }
        // This attaches either the retry handler or the contact-support handler; the Get app
        // button already got its own handler above.
        button.setOnClickListener(onClickListener);
    }
}
