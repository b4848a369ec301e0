/*
 * Checks the text that TimeFormatter gives for a time of day and the UTC-offset text that
 * TimeZones gives for a zone. Minutes past one day wrap around and are shown in 24-hour or AM/PM
 * form. A zone's offset is read at the given instant, so daylight saving shows (Vienna is +01:00
 * in January and +02:00 in July) and half-hour offsets keep their minutes.
 */
package com.syrovik.sunnytrack.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeTextTest {

    @Test
    public void timeFormatterWrapsMinutesOfTheDayIn12And24HourForm() {
        // The US locale fixes the AM/PM marker text that the 12-hour assertion expects.
        Locale.setDefault(Locale.US);
        TimeFormatter formatter = TimeFormatter.getInstance();
        formatter.setUse24Hour(true);
        assertEquals("13:05", formatter.formatMinutes(13 * 60 + 5));
        // 1500 minutes is 25:00, which comes out as 01:00, so a value past 1440 wraps into the
        // next day.
        assertEquals("01:00", formatter.formatMinutes(1500));
        formatter.setUse24Hour(false);
        // 13:05 in 12-hour form is 01:05 PM, with the hour still zero-padded.
        assertEquals("01:05 PM", formatter.formatMinutes(13 * 60 + 5));
        // The 24-hour form stays available whatever the setting.
        assertEquals("00:30", formatter.formatMinutes24h(30));
        // Puts back the 24-hour setting that the first assertions used, so the formatter from
        // getInstance is left as this test found it.
        formatter.setUse24Hour(true);
    }

    @Test
    public void timeZonesDescribeTheirOffsetAtTheGivenInstant() {
        TimeFormatter formatter = TimeFormatter.getInstance();
        // Each is midnight of its date in the default zone; what matters is only which half of the
        // year it falls in, for Vienna's summer offset.
        Calendar january = new GregorianCalendar(2024, Calendar.JANUARY, 15);
        Calendar july = new GregorianCalendar(2024, Calendar.JULY, 15);
        TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        // A negative half-hour offset checks that the sign and the 30 minutes are both kept.
        TimeZone newfoundland = TimeZone.getTimeZone("America/St_Johns");
        TimeZone vienna = TimeZone.getTimeZone("Europe/Vienna");

        assertEquals("UTC+05:30", TimeZones.formatUtcOffset(formatter, january.getTimeInMillis(), kolkata));
        assertEquals("UTC-03:30", TimeZones.formatUtcOffset(formatter, january.getTimeInMillis(), newfoundland));
        assertEquals("UTC+01:00", TimeZones.formatUtcOffset(formatter, january.getTimeInMillis(), vienna));
        assertEquals("UTC+02:00", TimeZones.formatUtcOffset(formatter, july.getTimeInMillis(), vienna));
        // The offset goes in brackets before the zone ID. Kolkata has no daylight saving, so July
        // gives the same +05:30 as January.
        assertEquals("(UTC+05:30) Asia/Kolkata", TimeZones.describeTimeZone(formatter, july.getTimeInMillis(), kolkata));
        // The full list has exactly one entry for each zone ID the platform reports.
        assertEquals(TimeZone.getAvailableIDs().length, TimeZones.getAllTimeZones().size());
    }
}
