/*
 * Preference screen for the about page: it titles the hosting activity, fills the version entry
 * from fixed strings and opens the website entry's summary as a URL in a browser.
 */
package com.syrovik.sunnytrack.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.R;

import java.util.Locale;

public class AboutAppFragment extends PreferenceFragmentCompat {

    @Override
    public void onResume() {
        super.onResume();

        Activity _callingActivity = getActivity();
        // Set on every resume because the settings screens share one activity, whose title would
        // otherwise stay from the previous screen.
        if(_callingActivity != null)
            _callingActivity.setTitle(this.getString(R.string.pref_about_this_app));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_about_app, rootKey);

        // Set app version
        Preference _appVersion = findPreference("pref_about_this_app_version");
        // Shows "4.7.3 (54)" when the preference exists in the XML.
        if(_appVersion != null)
            _appVersion.setSummary(
                    String.format(Locale.getDefault(),
                            "%s (%s)",
                            "4.7.3", "54"));

        // Open web page in browser, when clicking on "website" preference
        final Preference _appWebsite = findPreference("pref_about_this_app_website");
        if(_appWebsite != null) {
            _appWebsite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String _url = preference.getSummary().toString();
                    if (!_url.startsWith("http://") && !_url.startsWith("https://"))
                        _url = "http://" + _url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));

                    AboutAppFragment.this.startActivity(intent);

                    return true;
                }
            });
        }
    }
}
