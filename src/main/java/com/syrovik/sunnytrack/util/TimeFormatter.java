/*
 * Lazily created singleton that turns minute counts into clock-time strings, holding a 12-hour and
 * a 24-hour format and a current one that settings switch between. All formatting goes through
 * formatMinutes with one of the two formats.
 */
package com.syrovik.sunnytrack.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrovik.sunnytrack.ui.settings.SettingsFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
    private static TimeFormatter instance;

    private final SimpleDateFormat format12h;
    private final SimpleDateFormat format24h;

    private SimpleDateFormat currentFormat;

    private TimeFormatter(){
        format12h = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        format24h = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // UTC keeps a millisecond count from shifting by the device zone, so a minute count maps
        // straight to time of day.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        format12h.setTimeZone(tz);
        format24h.setTimeZone(tz);

        // Stays in 24-hour mode until updateFromSettings or setUse24Hour changes it.
        currentFormat = format24h;
    }

    public static TimeFormatter getInstance(){
        if(instance == null){
            instance = new TimeFormatter();
        }
        return instance;
    }

    private String formatMinutes(SimpleDateFormat format, int minutes){
        // Minutes wrap at 1440 per day, so 1500 becomes 60 and prints 01:00; a negative count
        // keeps its sign through %, so -60 prints 23:00.
        return format.format((minutes % 1440) * 60000);
    }

    public void updateFromSettings(SharedPreferences sharedPreferences, Context context){
        setUse24Hour(SettingsFragment.use24HourFormat(sharedPreferences, context));
    }

    public void setUse24Hour(boolean use24Hour){
        currentFormat = use24Hour ? format24h : format12h;
    }

    /**
     * Ignores the current setting, which suits offsets such as those built in TimeZones.
     */
    public String formatMinutes24h(int minutes){
        return formatMinutes(format24h, minutes);
    }

    public String formatMinutes(int minutes){
        return formatMinutes(currentFormat, minutes);
    }
}
