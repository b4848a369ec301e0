/*
 * Fills the about screen's preferences from an XML resource and gives three entries, found by key,
 * their behavior: the version entry gets a fixed summary, the website entry opens its own summary
 * text as a link, and the contact entry hands off to IntentUtils.contactSupport. Any entry that
 * the resource does not define is skipped. The activity title is set in onResume, so it is set
 * again each time the screen comes back into view.
 */
package com.syrovik.sunnytrack.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.IntentUtils;

import java.util.Locale;

public class AboutAppFragment extends PreferenceFragmentCompat {

    @Override
    public void onResume() {
        super.onResume();

        // Set title of ActionBar / AppBar
        Activity activity = getActivity();
        // getActivity() returns null while the fragment is detached, so the title is set only
        // while it is attached.
        if (activity != null) {
            activity.setTitle(getString(R.string.pref_about_this_app));
        }
    }

    /**
     * Called for loading a preferences hierarchy from an XML resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // load config preferences
        setPreferencesFromResource(R.xml.preferences_about_app, rootKey);

        Preference versionPref = findPreference("pref_about_this_app_version");
        if (versionPref != null) {
            final String versionName = "6.2.2";
            final String versionCode = "100";
            // The summary is the name followed by the code in parentheses, which here gives "6.2.2
            // (100)".
            String summary = String.format(
                    Locale.getDefault(), "%s (%s)", versionName, versionCode);
            versionPref.setSummary(summary);
        }

        // add click listener to website preference, to open link in browser
        Preference websitePref = findPreference("pref_about_this_app_website");
        if (websitePref != null) {
            websitePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // get URL and ensure it starts with "http://" or "https://"
                    String url = preference.getSummary().toString();
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = "https://" + url;
                    }
                    // open link with viewer Intent
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true marks the click as handled, and the contact listener below
                    // does the same.
                    return true;
                }
            });
        }

        // add click listener to contact support
        Preference contactPref = findPreference("pref_contact_support");
        if (contactPref != null) {
            contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    IntentUtils.contactSupport(getContext(), "");
                    return true;
                }
            });
        }
    }
}
