/*
 * Start-up activity with no screen of its own: before Android 10 it maps the stored dark theme
 * preference to AppCompat's default night mode, then opens MainMapActivity and finishes so back
 * does not return here.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.syrovik.sunnytrack.R;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Apply the dark theme setting as default night mode on Android versions below 10
        if (Build.VERSION.SDK_INT < 29) {
            // A failure reading the preference is only printed, leaving the night mode as it was,
            // and start-up goes on.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                String _darkThemeSetting = prefs.getString(
                            "pref_design_dark_theme",
                            this.getString(R.string.pref_design_dark_theme_default));

                switch (_darkThemeSetting) {
                    case "on":
                        // Night mode on
                        AppCompatDelegate.setDefaultNightMode(2);
                        break;

                    case "off":
                        // Night mode off
                        AppCompatDelegate.setDefaultNightMode(1);
                        break;

                    // Any unknown stored value also falls through to following the system.
                    case "follow_system_settings":
                    default:
                        // Follow system
                        AppCompatDelegate.setDefaultNightMode(-1);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainMapActivity.class));
        finish();
    }
}
