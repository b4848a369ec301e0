/*
 * Stand-in for the Doorbell feedback SDK's form (io.doorbell.android.Doorbell; the only version on
 * Maven Central, 0.2.6, has no (Activity, long, String, AlertDialog.Builder) constructor and no
 * field getters): shows a dialog with a message field, an e-mail field and two buttons on the
 * builder it is given, and posts what was typed to the feedback service (the local stand-in
 * server, stubs/standin/server).
 */
package io.doorbell.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Doorbell {
    private final Activity activity;
    private final long appId;
    private final String apiKey;
    private final AlertDialog.Builder builder;
    private final LinearLayout form;
    private final EditText messageField;
    private final EditText emailField;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;

    public Doorbell(Activity activity, long id, String privateKey, AlertDialog.Builder builder) {
        this.activity = activity;
        this.appId = id;
        this.apiKey = privateKey;
        this.builder = builder;

        messageField = new EditText(activity);
        messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageField.setMinLines(3);
        emailField = new EditText(activity);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, 0);
        form.addView(messageField);
        form.addView(emailField);
    }

    public EditText getMessageField() {
        return messageField;
    }

    public EditText getEmailField() {
        return emailField;
    }

    public Doorbell setPositiveButtonText(int textResId) {
        positiveButtonText = activity.getString(textResId);
        return this;
    }

    public Doorbell setNegativeButtonText(int textResId) {
        negativeButtonText = activity.getString(textResId);
        return this;
    }

    /** The positive button hands on what was typed; the negative one cancels. */
    public AlertDialog show() {
        // The form may still hang in the dialog of an earlier show().
        if (form.getParent() != null) {
            ((ViewGroup) form.getParent()).removeView(form);
        }
        builder.setView(form);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFeedback(messageField.getText().toString(), emailField.getText().toString());
            }
        });
        builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.show();
    }

    /**
     * The one place where the typed message and e-mail are handed on: posted, off the main thread,
     * to the feedback service at the setting sunnytrack.feedback.url (the local stand-in server).
     */
    private void sendFeedback(final String message, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(System.getProperty("sunnytrack.feedback.url", "https://localhost:19443")
                            + "/applications/" + appId + "/submit?key=" + URLEncoder.encode(apiKey, "UTF-8"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(("message=" + URLEncoder.encode(message, "UTF-8")
                                + "&email=" + URLEncoder.encode(email, "UTF-8")).getBytes("UTF-8"));
                    }
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
