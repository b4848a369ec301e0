/*
 * Builds the main settings screen from an XML resource and wires up its entries. The time zone
 * list is filled at runtime with the zones from TimeZones, sorted by their current UTC offset. The
 * 24-hour, map location and dark theme entries get change listeners that act on the new value
 * before it is stored. use24HourFormat is public so other code can read the same effective
 * setting, which falls back to the device's clock format when nothing is stored.
 */
package com.syrovik.sunnytrack.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.util.TimeFormatter;
import com.syrovik.sunnytrack.util.TimeZones;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Passed to TimeZones.describeTimeZone to format the label of each zone in the list.
     */
    private final TimeFormatter timeFormatter = TimeFormatter.getInstance();

    private static boolean isSystem24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Returns the stored 24-hour choice, or the device's system setting when the key has never
     * been written.
     */
    public static boolean use24HourFormat(SharedPreferences preferences, Context context) {
        return preferences.getBoolean(
                "pref_time_format_24h", isSystem24HourFormat(context));
    }

    private void populateTimeZones(ListPreference timeZonePref) {
        List<TimeZone> timeZones = TimeZones.getAllTimeZones();

        // One timestamp serves both sorting and labelling, so every zone's offset, including any
        // daylight saving in effect, is read at the same instant.
        final long now = System.currentTimeMillis();
        // sort by UTC offset
        Collections.sort(timeZones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone z1, TimeZone z2) {
                // Offsets are in milliseconds, so a zone at UTC-05:00 sorts before one at
                // UTC+01:00, and zones with equal offsets fall back to alphabetical order of their
                // IDs.
                int diff = z1.getOffset(now) - z2.getOffset(now);
                if (diff != 0) {
                    return diff;
                }
                return z1.getID().compareTo(z2.getID());
            }
        });

        int nTimeZones = timeZones.size();
        CharSequence[] names = new CharSequence[nTimeZones];
        CharSequence[] timeZoneIdentifier = new CharSequence[nTimeZones];
        // names and timeZoneIdentifier are parallel arrays: entry i shows the label of the zone
        // whose ID is value i.
        for (int i = 0; i < nTimeZones; i++) {
            TimeZone timeZone = timeZones.get(i);
            names[i] = TimeZones.describeTimeZone(timeFormatter, now, timeZone);
            timeZoneIdentifier[i] = timeZoneId(timeZone);
        }
        timeZonePref.setEntries(names);
        timeZonePref.setEntryValues(timeZoneIdentifier);

        // When no choice is stored yet, the device's current time zone is preselected.
        if (timeZonePref.getValue() == null) {
            timeZonePref.setValue(timeZoneId(TimeZone.getDefault()));
        }
    }

    private String timeZoneId(TimeZone tz) {
        return tz.getID();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set title of ActionBar / AppBar
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.settings));
        }
    }

    /**
     * Called for loading a preferences hierarchy from an XML resource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // load config preferences
        setPreferencesFromResource(R.xml.preferences, rootKey);

        ListPreference timeZonePref = (ListPreference) findPreference("pref_timezone");
        populateTimeZones(timeZonePref);

        final CheckBoxPreference timeformat24Preference = (CheckBoxPreference) findPreference("pref_time_format_24h");
        if (timeformat24Preference != null) {
            // Shows the effective value, so when nothing is stored the box mirrors the system
            // clock format.
            timeformat24Preference.setChecked(use24HourFormat(timeformat24Preference.getSharedPreferences(), getActivity()));
            timeformat24Preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        // Updates TimeFormatter's 24-hour mode at once, before the new value is
                        // stored.
                        TimeFormatter.getInstance().setUse24Hour((boolean) newValue);
                    }
                    return true; // persists
                }
            });
        }

        CheckBoxPreference mapMyLocationPref = (CheckBoxPreference) findPreference("pref_map_show_my_location");
        if (mapMyLocationPref != null) {
            mapMyLocationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only switching the option on has an effect here: it writes false to
                    // first_loc_req_done in the default shared preferences, while switching it off
                    // leaves that flag as it is.
                    if (newValue instanceof Boolean && ((boolean) newValue)) {
                        Context context = getContext();
                        if (context != null) {
                            SharedPreferences preferences =
                                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("first_loc_req_done", false);
                            editor.apply();
                        }
                    }
                    return true; // persists
                }
            });
        }

        // apply new design theme if pref is changed
        ListPreference designDarkTheme = (ListPreference) findPreference("pref_design_dark_theme");
        if (designDarkTheme != null) {
            designDarkTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof String) {
                        // define mode and change theme
                        String themeValue = (String) newValue;
                        // The list's value string is passed to ViewUtils.applyNightMode unchanged,
                        // and a value that is not a String is ignored but still stored.
                        ViewUtils.applyNightMode(themeValue);
                    }
                    return true; // persists
                }
            });
        }
    }

}
