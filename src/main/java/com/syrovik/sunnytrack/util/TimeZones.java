/*
 * Lists every time zone the runtime knows and builds labels such as "(UTC+05:30) Asia/Kolkata",
 * using the 24-hour minute formatter for the offset.
 */
package com.syrovik.sunnytrack.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZones {
    public static List<TimeZone> getAllTimeZones(){
        String[] timeZones = TimeZone.getAvailableIDs();
        ArrayList<TimeZone> res = new ArrayList<>();
        for(String timeZone : timeZones){
            res.add(TimeZone.getTimeZone(timeZone));
        }
        return res;
    }

    public static String describeTimeZone(TimeFormatter timeFormatter, long now, TimeZone timeZone){
        return String.format(Locale.getDefault(), "(%s) %s", formatUtcOffset(timeFormatter, now, timeZone), timeZone.getID());
    }

    public static String formatUtcOffset(TimeFormatter timeFormatter, long now, TimeZone timeZone){
        // getOffset includes daylight time at instant now; milliseconds become whole minutes, so
        // -16200000 gives -270, printed as UTC-04:30 from its absolute value.
        int offset = timeZone.getOffset(now) / 1000 / 60;
        boolean isPositive = offset >= 0;
        return String.format(Locale.getDefault(), "UTC%c%s", isPositive ? '+' : '-', timeFormatter.formatMinutes24h(Math.abs(offset)));
    }
}
