package com.syrovik.sunnytrack.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.R;

import java.util.Locale;

/**
 * About screen. Sets the title, shows the version and opens the website preference in a browser.
 */
public class AboutAppFragment extends PreferenceFragmentCompat {

    @Override
    public void T() {
        super.T();

        Activity _callingActivity = g();
        if(_callingActivity != null)
            _callingActivity.setTitle(this.b(R.string.pref_about_this_app));
    }

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        a(R.xml.preferences_about_app, rootKey);

        // Set app version
        Preference _appVersion = a("pref_about_this_app_version");
        // The version text is written here as literal values, so it must be updated by hand.
        if(_appVersion != null)
            _appVersion.a(
                    String.format(Locale.getDefault(),
                            "%s (%s)",
                            "4.7.3", "54"));

        // Open web page in browser, when clicking on "website" preference
        final Preference _appWebsite = a("pref_about_this_app_website");
        if(_appWebsite != null) {
            _appWebsite.a(new Preference.e() {
                @Override
                public boolean a(Preference preference) {
                    String _url = preference.o().toString();
                    if (!_url.startsWith("http://") && !_url.startsWith("https://"))
                        _url = "http://" + _url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));

                    AboutAppFragment.this.a(intent);

                    // True marks the click as handled.
                    return true;
                }
            });
        }
    }
}
