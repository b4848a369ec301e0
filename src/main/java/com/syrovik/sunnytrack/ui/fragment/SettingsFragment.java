package com.syrovik.sunnytrack.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import lib.app.util.prefs.PreferenceHelper;
import lib.app.util.time.TimeZoneSource;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.activity.SettingsActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * SettingsFragment is simply PreferenceFragmentCompat with some event handling to set user
 * preferences and otherwise interact.
 */

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Loads the preferences and sets up the time zone list and the listeners.
     *
     * @param bundle the savedInstanceState.
     * @param s      the rootKey.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // s is the root key; null loads the whole hierarchy from the XML.
        setPreferencesFromResource(R.xml.preferences, s);
        // The key must match the ListPreference declared in the preferences XML, or the cast
        // fails.
        populateTimeZones((ListPreference) findPreference("pref_timezone"));
        setListeners();
    }

    /**
     * Return a string to identify a TimeZone instance. Currently uses the ID.
     *
     * @param tz a TimeZone instance.
     * @return a String identifying the time zone, currently the ID.
     */
    private String getTimeZoneId(TimeZone tz) {
        return tz.getID();
    }

    /**
     * Fill out the values and entries of a ListPreference with the TimeZone information. The
     * entries are the formatted time zones and the values are the ID of each TimeZone.
     *
     * @param timeZoneListPreference a ListPreference for the TimeZones
     */
    private void populateTimeZones(ListPreference timeZoneListPreference) {

        final TimeZoneSource timeZoneSource = null;
        List<TimeZone> timeZones = timeZoneSource.getTimeZones();

        // A single timestamp is used for every offset and label, so daylight-saving state is the
        // same for the whole list.
        final long nowMillis = System.currentTimeMillis();

        // Order by GMT offset, then by ID
        Collections.sort(timeZones, new Comparator<TimeZone>() {
            private int diff;

            @Override
            public int compare(TimeZone tz1, TimeZone tz2) {
                // Offsets are milliseconds within about ±14 hours, so the int difference cannot
                // overflow. UTC+1 against UTC gives 3,600,000, which sorts UTC first.
                diff = tz1.getOffset(nowMillis) - tz2.getOffset(nowMillis);
                // Zones with equal offsets fall back to ID order, e.g. Europe/Berlin before
                // Europe/Paris.
                if (diff != 0) return diff;
                else return tz1.getID().compareTo(tz2.getID());
            }
        });

        // Fill the entries with the formatted time zones and the values with their IDs
        CharSequence[] entries = new CharSequence[timeZones.size()];
        // values is parallel to entries: the label at i and the stored ID at i describe the same
        // zone.
        CharSequence[] values = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            TimeZone tz = timeZones.get(i);
            entries[i] = timeZoneSource.formatTimeZone(nowMillis, tz);
            // The stored preference value is the zone ID string, not the displayed label.
            values[i] = getTimeZoneId(tz);
        }
        timeZoneListPreference.setEntries(entries);
        timeZoneListPreference.setEntryValues(values);

        // Set default time zone if none is set
        if (timeZoneListPreference.getValue() == null)
            timeZoneListPreference.setValue(getTimeZoneId(TimeZone.getDefault()));

    }

    /**
     * Return a boolean indicating if the 24 hour clock format is selected using the app.
     * settings, otherwise the default system setting is queried.
     *
     * @return a boolean indicating if the time format preference is 24 hours.
     */
    public static boolean isTimeFormat24h(SharedPreferences pSharedPreferences, Context pContext) {
        // A stored choice wins. The system 24-hour setting applies only while the key has never
        // been written.
        return pSharedPreferences.getBoolean("pref_time_format_24h", is24HourFormat(pContext));
    }

    private static boolean is24HourFormat(Context pContext) {
        return DateFormat.is24HourFormat(pContext);
    }

    /**
     * Set listeners for some of the preferences.
     */
    private void setListeners() {

        CheckBoxPreference milTimeCheckBox = (CheckBoxPreference) findPreference("pref_time_format_24h");
        if (milTimeCheckBox != null) {
            milTimeCheckBox.setChecked(isTimeFormat24h(milTimeCheckBox.getSharedPreferences(), getActivity()));
            milTimeCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The new value is also handed to PreferenceHelper. Returning true lets the
                    // preference store it too.
                    if (o instanceof Boolean) PreferenceHelper.setTimeFormat24h((Boolean)o);
                    return true;
                }
            });
        }

        // Set "first location request done" key to false if this is checked to force a new
        // location request.
        CheckBoxPreference locRequestPref = (CheckBoxPreference) findPreference("pref_map_show_my_location");
        if (locRequestPref != null) {
            locRequestPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Only switching the option on resets the flag; switching it off leaves the
                    // flag alone.
                    if (o instanceof Boolean && (boolean)o) {
                        Context context = getContext();
                        if (context != null) {
                            SharedPreferences.Editor editor
                                    = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("first_loc_req_done", false);
                            // apply writes asynchronously and reports no failure.
                            editor.apply();
                        }
                    }
                    return true;
                }
            });
        }

        // Below Android 10 the dark theme preference sets the night mode; otherwise the
        // preference and its parent category are switched off.
        ListPreference darkModePref = (ListPreference) findPreference("pref_design_dark_theme");
        if (darkModePref != null) {
            // Q is API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                darkModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        if (o instanceof String) {
                            String mode = (String)o;
                            // The case strings must match the list's entry values. Any other value
                            // leaves the night mode unchanged, but the activity is still
                            // recreated.
                            switch (mode) {
                                case "follow_system_settings":
                                    AppCompatDelegate.setDefaultNightMode(
                                            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                                    break;
                                case "on":
                                    AppCompatDelegate.setDefaultNightMode(
                                            AppCompatDelegate.MODE_NIGHT_YES);
                                    break;
                                case "off":
                                    AppCompatDelegate.setDefaultNightMode(
                                            AppCompatDelegate.MODE_NIGHT_NO);
                                    break;
                            }
                        }

                        // Recreate the activity to update the theme.
                        SettingsActivity settingsActivity
                                = (SettingsActivity)getActivity();
                        if (settingsActivity != null) {
                            settingsActivity.getDelegate().applyDayNight();
                            // Recreating applies the new default night mode to this screen.
                            getActivity().recreate();
                        }
                        // Returning true stores the selected value in the preference.
                        return true;
                    }
                });
            } else {
                darkModePref.setVisible(false);
                PreferenceCategory category = (PreferenceCategory) darkModePref.getParent();
                if (category != null) category.setVisible(false);

            }
        }
    }

    /**
     * Sets the activity title.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.settings));
        }
    }
}
