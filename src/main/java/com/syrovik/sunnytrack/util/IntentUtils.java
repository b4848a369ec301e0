/*
 * Opens the user's mail app on a message to support with the given subject, or shows a long toast
 * when no app on the device can take the mail intent.
 */
package com.syrovik.sunnytrack.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.syrovik.sunnytrack.R;

public class IntentUtils {
    /**
     * Opens an e-mail to support with the given subject in the user's mail app.
     */
    public static void contactSupport(Context context, String subject) {
        // ACTION_SENDTO with a mailto URI offers only apps that send mail; the address comes from
        // the support_email string resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            // The chooser wraps the mail intent, so tests read it back from the started intent's
            // EXTRA_INTENT.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.contact_support)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.err_no_email_app, Toast.LENGTH_LONG).show();
        }
    }
}
