/*
 * Computes the sun's azimuth and elevation with closed-form approximations and derives day and
 * year events from sampled positions. calculate samples the requested day, June 21 and December 21
 * at every local minute through computeDayTimes. It samples one local time per day of the year
 * through computePeriods. Results from the previous call are reused while the parameters that feed
 * them are unchanged. Both samplers move the single UTC Calendar held in a field, so calls on one
 * instance must not overlap.
 */
package com.syrovik.sunnytrack.solar;

import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.DayEvents;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.model.SunTimes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SunCalculator {
    /**
     * UTC is used so that, after shifting by the zone offset, the fields read back are the UTC
     * date and time that computeSunPosition expects.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Parameters of the previous calculate call. It is null until the first call, which forces
     * every computation.
     */
    private SunCalcResult.CalcParams lastOptions;
    private SunTimes dayTimes;
    private SunTimes june21Times;
    private SunTimes december21Times;
    private DayEvents periods;

    /**
     * Returns lastDayTimes unchanged unless it is null or force is set. Otherwise it samples 1440
     * positions, one per local minute from local midnight, and turns them into minute indexes for
     * noon, sunrise, sunset, twilight and golden hour.
     */
    private SunTimes computeDayTimes(SunTimes lastDayTimes,
                                     boolean force,
                                     double latitude,
                                     double longitude,
                                     int year,
                                     int month,
                                     int day,
                                     TimeZone timeZone) {
        if (lastDayTimes != null && !force) {
            return lastDayTimes;
        }

        final SunTimes dayTimes = new SunTimes();

        final List<Coordinate> result = new ArrayList<Coordinate>();
        double minAltitude = 90.0;
        double maxAltitude = -90.0;
        int maxPos = 0;
        int minPos = 0;

        // month goes straight to Calendar and is 0-based, as Calendar.JUNE and Calendar.DECEMBER
        // passed from calculate are.
        calendar.set(year, month, day, 0, 0, 0);
        // Subtracting the zone offset turns local midnight into its UTC instant. For example, an
        // offset of +2 h moves 00:00 to 22:00 UTC of the previous day.
        int referenceOffset = timeZone.getOffset(calendar.getTimeInMillis());
        calendar.setTimeInMillis(calendar.getTimeInMillis() - referenceOffset);
        int i;
        for (i = 0; i < 24 * 60; i++) {
            int currentOffset = timeZone.getOffset(calendar.getTimeInMillis());
            // When the offset changes mid-day, as at a daylight-saving switch, the instant is
            // moved by the difference. This keeps sample i at wall-clock minute i under the new
            // offset.
            if (currentOffset != referenceOffset) {
                calendar.setTimeInMillis(calendar.getTimeInMillis() + (referenceOffset - currentOffset));
            }
            // Calendar months are 0-based while computeSunPosition takes 1-based months, hence the
            // +1.
            final Coordinate atTime = SunCalculator.computeSunPosition(latitude, longitude, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            if (atTime.getElevation() < minAltitude) {
                minAltitude = atTime.getElevation();
                minPos = i;
            }
            if (atTime.getElevation() > maxAltitude) {
                maxAltitude = atTime.getElevation();
                maxPos = i;
            }
            result.add(atTime);
            calendar.add(Calendar.MINUTE, 1);
            referenceOffset = currentOffset;
        }

        dayTimes.setPoints(result);

        // -0.833° is the usual sunrise/sunset altitude; setSolarNoon receives the minute
        // index of the highest sample.
        if (maxAltitude > -Math.abs(0.833f)) {
            dayTimes.setSolarNoon(maxPos);
        }

        // The scans run only when the sun drops to -0.25° or lower. A day that stays above that
        // gets no rise, set, twilight or golden-hour indexes.
        if (minAltitude <= -Math.abs(0.25)) {
            // Walks forward one full day from the lowest sample, wrapping with the modulo, so
            // morning events are met in rising order. With minPos 1400, the positions run 1400 to
            // 1439 and then 0 to 1399.
            for (i = minPos; i < minPos + 24 * 60; i++) {
                int pos = i % (24 * 60);
                double altitude = result.get(pos).getElevation();
                if (altitude < -18.0) {
                    continue;
                }
                if (dayTimes.getGoldenHourMorningStart() == null && altitude >= -4.0 && altitude < 6.0) {
                    dayTimes.setGoldenHourMorningStart(pos);
                }
                // Reaching 6° records the end of morning golden hour and stops the scan, so no
                // later morning sample is examined.
                if (dayTimes.getGoldenHourMorningEnd() == null && altitude >= 6.0) {
                    dayTimes.setGoldenHourMorningEnd(pos);
                    break;
                }
                // At or above -0.833°, the first sample is sunrise and the first at -0.25° or
                // higher is sunrise end. Below it, the first sample in each twilight band is
                // recorded, but only if the day's minimum falls below that band's lower bound.
                if (altitude >= -0.833f) {
                    if (dayTimes.getSunrise() == null) {
                        dayTimes.setSunrise(pos);
                    }
                    if (dayTimes.getSunriseEnd() == null && altitude >= -0.25) {
                        dayTimes.setSunriseEnd(pos);
                    }
                } else if (dayTimes.getCivilDawn() == null
                        && altitude >= -6.0 && altitude < -0.833f && minAltitude < -6.0) {
                    dayTimes.setCivilDawn(pos);
                } else if (dayTimes.getNauticalDawn() == null && altitude >= -12.0 && altitude < -6.0 && minAltitude < -12.0) {
                    dayTimes.setNauticalDawn(pos);
                } else if (dayTimes.getAstronomicalDawn() == null && altitude >= -18.0 && altitude < -12.0 && minAltitude < -18.0) {
                    dayTimes.setAstronomicalDawn(pos);
                }
            }

            // Walks backward from the sample just before minPos, wrapping again, so evening events
            // are met in reverse order. With minPos 10, the scan starts at i = 1449, which is
            // position 9.
            for (i = minPos + 24 * 60 - 1; i >= 0; i--) {
                int pos = i % (24 * 60);
                double altitude = result.get(pos).getElevation();
                if (altitude < -18.0) {
                    continue;
                }
                if (dayTimes.getGoldenHourEveningEnd() == null && altitude >= -4.0 && altitude < 6.0) {
                    dayTimes.setGoldenHourEveningEnd(pos);
                }
                // Counting back from night, the first sample at 6° or above starts evening golden
                // hour and stops the scan.
                if (dayTimes.getGoldenHourEveningStart() == null && altitude >= 6.0) {
                    dayTimes.setGoldenHourEveningStart(pos);
                    break;
                }
                // Mirrors the morning branch, so each sunset and dusk index is the latest matching
                // sample of the day.
                if (altitude >= -0.833f) {
                    if (dayTimes.getSunset() == null) {
                        dayTimes.setSunset(pos);
                    }
                    if (dayTimes.getSunsetStart() == null && altitude >= -0.25) {
                        dayTimes.setSunsetStart(pos);
                    }
                } else if (dayTimes.getCivilDusk() == null && altitude >= -6.0
                        && altitude < -0.833f && minAltitude < -6.0) {
                    dayTimes.setCivilDusk(pos);
                } else if (dayTimes.getNauticalDusk() == null && altitude >= -12.0 && altitude < -6.0 && minAltitude < -12.0) {
                    dayTimes.setNauticalDusk(pos);
                } else if (dayTimes.getAstronomicalDusk() == null && altitude >= -18.0 && altitude < -12.0 && minAltitude < -18.0) {
                    dayTimes.setAstronomicalDusk(pos);
                }
            }
        }

        // A day whose minimum stays at or above -0.833° never sets, so any sunrise or sunset the
        // scans found is cleared.
        if (minAltitude >= -0.833f) {
            dayTimes.setSunrise(null);
            dayTimes.setSunset(null);
        }

        return dayTimes;
    }

    /**
     * Returns lastPeriods unless it is null or force is set. Otherwise it samples the given local
     * hour and minute once per day and records the days where the elevation crosses the sunrise or
     * civil-twilight threshold.
     */
    private DayEvents computePeriods(DayEvents lastPeriods,
                                     boolean force,
                                     double latitude,
                                     double longitude,
                                     int year,
                                     int hour,
                                     int minute,
                                     TimeZone timeZone) {
        if (lastPeriods != null && !force) {
            return lastPeriods;
        }
        final DayEvents result = new DayEvents();

        // Calendar is lenient, so day -1 of January rolls back into the previous December. The
        // sample at i = -1 only seeds prevAltitude.
        calendar.set(year, Calendar.JANUARY, -1, hour, minute, 0);
        int referenceOffset = timeZone.getOffset(calendar.getTimeInMillis());
        calendar.setTimeInMillis(calendar.getTimeInMillis() - referenceOffset);

        double prevAltitude = 0.0;
        // Every year divisible by 4 gets 366 days: 2024 gives 366 and 2023 gives 365.
        int dayCount = year % 4 == 0 ? 366 : 365;
        result.setDayCount(dayCount);
        Coordinate atTime = null;
        for (int i = -1; i < dayCount; i++) {
            int currentOffset = timeZone.getOffset(calendar.getTimeInMillis());
            if (currentOffset != referenceOffset) {
                calendar.setTimeInMillis(calendar.getTimeInMillis() + (referenceOffset - currentOffset));
            }
            atTime = SunCalculator.computeSunPosition(latitude, longitude, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            if (i >= 0) {
                DayEvents.SunEvent sunEvent = null;
                // Rising crossings are tested first and stored at day i, the first day past the
                // threshold. Rising from below -6° into civil twilight is CIVIL_RISE; rising
                // across -0.833° is SUNRISE.
                if (atTime.getElevation() >= -6.0 && atTime.getElevation() < -0.833f && prevAltitude < -6.0) {
                    sunEvent = DayEvents.SunEvent.CIVIL_RISE;
                } else if (atTime.getElevation() >= -0.833f && prevAltitude < -0.833f) {
                    sunEvent = DayEvents.SunEvent.SUNRISE;
                }
                if (sunEvent != null) {
                    result.getEvents().add(new DayEvents.EventTime(sunEvent, i));
                } else {
                    // Falling crossings are tested only when no rise was found and are stored at i
                    // - 1, the last day still above the threshold. A drop from -6° or higher into
                    // the range from -12° to -6° is CIVIL_SET; otherwise a drop below -0.833° is
                    // SUNSET.
                    if (atTime.getElevation() >= -12.0 && atTime.getElevation() < -6.0 && prevAltitude >= -6.0) {
                        sunEvent = DayEvents.SunEvent.CIVIL_SET;
                    } else if (atTime.getElevation() < -0.833f && prevAltitude >= -0.833f) {
                        sunEvent = DayEvents.SunEvent.SUNSET;
                    }
                    if (sunEvent != null) {
                        result.getEvents().add(new DayEvents.EventTime(sunEvent, i - 1));
                    }
                }
            }
            prevAltitude = atTime.getElevation();

            calendar.add(Calendar.DAY_OF_YEAR, 1);
            referenceOffset = currentOffset;
        }

        // With no crossing all year, the last sample decides the polar state: -6° up to -0.833° is
        // always twilight, -0.833° or higher is always day, and anything lower is always night.
        // atTime is set, since the loop runs at least 366 times.
        if (result.getEvents().size() == 0) {
            result.setPolarState(atTime.getElevation() >= -6.0 && atTime.getElevation() < -0.833f
                    ? DayEvents.PolarState.ALWAYS_TWILIGHT
                    : atTime.getElevation() >= -0.833f
                    ? DayEvents.PolarState.ALWAYS_DAY : DayEvents.PolarState.ALWAYS_NIGHT);
        }

        return result;
    }

    /**
     * Returns a Julian day number for a UTC date and time with a 1-based month. January and
     * February count as months 13 and 14 of the previous year, so January 2024 is computed as
     * month 13 of 2023.
     */
    private static double julianDay(int year, int month, int day, int hr, int min) {
        if (month <= 2) {
            month = month + 12;
            year = year - 1;
        }
        double y = year;
        // Truncated day count of the months before this one in the shifted calendar. March gives 4
        // × 30.6001 = 122.4, truncated to 122.
        double monthDays = (int) ((double) (month + 1) * 30.6001);
        double hrs = hr;
        double mins = min;
        return 365.0 * y + 2400000.5 - 679004.0 + y / 400.0 - y / 100.0 + y / 4.0
                + monthDays + (double) day + hrs / 24.0 + mins / 1440.0;
    }

    /**
     * Takes a UTC date and time with a 1-based month and returns azimuth and elevation in degrees.
     * jd counts days from the J2000.0 epoch, JD 2451545.0.
     */
    private static Coordinate computeSunPosition(double latitude, double longitude, int year, int month, int day, int hour, int min) {
        double jd = julianDay(year, month, day, hour, min) - 2451545.0;
        final double watGn = (357.528 + 0.9856003 * jd);
        final double watGNrad = watGn * (Math.PI / 180.0);

        // Ecliptic longitude: the mean longitude plus two correction terms in the mean anomaly
        // computed above.
        final double qq = 280.46 + 0.9856474 * jd + 1.915 * Math.sin(watGNrad) + 0.01997 * Math.sin(2 * watGNrad);

        final double watLM = qq * (Math.PI / 180.0);

        final double watE = 23.439 - 0.0000004 * jd;
        final double watE2 = watE * (Math.PI / 180.0);

        // atan of a ratio only covers -90° to 90°, so 180° is added when the cosine of the
        // longitude is negative, placing right ascension in the correct half-circle.
        double watRA = Math.atan(Math.cos(watE2) * Math.sin(watLM) / Math.cos(watLM)) / (Math.PI / 180.0);
        if (Math.cos(watLM) < 0) {
            watRA += 180;
        }

        final double watDelta = Math.asin(Math.sin(watE2) * Math.sin(watLM)) / (Math.PI / 180.0);

        // Julian centuries from J2000.0 at 0h of the date. They are combined with the UTC hour to
        // give Greenwich sidereal time in hours, modulo 24.
        final double tsod = (julianDay(year, month, day, 0, 0) - 2451545) / 36525d;

        final double gst = (2400.05134 * tsod + 6.697376
                + (hour + ((double) min / 60)) * 1.002738) % 24.0;
        // Hour angle in radians: sidereal time in degrees, plus east-positive longitude, minus
        // right ascension.
        final double ha = ((gst * 15.0) + longitude - watRA) * (Math.PI / 180.0);

        double az = Math.atan(Math.sin(ha)
                / (Math.cos(ha)
                * Math.sin(latitude * (Math.PI / 180.0))
                - Math.tan(watDelta * (Math.PI / 180.0))
                * Math.cos(latitude * (Math.PI / 180.0))))
                / (Math.PI / 180.0);
        // The same quadrant correction is applied when the denominator is negative. The following
        // +180 modulo 360 turns the result into an azimuth measured from north.
        if (Math.cos(ha)
                * Math.sin(latitude * (Math.PI / 180.0))
                - Math.tan(watDelta * (Math.PI / 180.0))
                * Math.cos(latitude * (Math.PI / 180.0)) < 0) {
            az += 180;
        }
        az = (az + 180) % 360;

        double elevation = Math.asin(Math.cos(watDelta * (Math.PI / 180.0))
                * Math.cos(ha)
                * Math.cos(latitude * (Math.PI / 180.0))
                + Math.sin(watDelta * (Math.PI / 180.0))
                * Math.sin(latitude * (Math.PI / 180.0)))
                / (Math.PI / 180.0);
        return new Coordinate(az, elevation);
    }

    /**
     * Builds one result, recomputing each part only when its inputs changed since the previous
     * call. The day is recomputed on a date change, the June and December days on a place change,
     * and the year events as the flag expression below decides.
     */
    public SunCalcResult calculate(SunCalcResult.CalcParams options) {
        SunCalcResult result = new SunCalcResult();
        result.setParams(options);

        boolean dayChanged = lastOptions == null
                || lastOptions.differsByDate(options);
        result.setDayUpdated(dayChanged);
        result.setDayTimes(dayTimes = computeDayTimes(dayTimes, dayChanged,
                options.latitude,
                options.longitude,
                options.year,
                options.month, options.day, options.timeZone));
        // Points are indexed by local minute of the day, so 13:45 reads index 13 × 60 + 45 = 825.
        // Hour must be 0 to 23 and minute 0 to 59 to stay inside the 1440 samples.
        result.setSunPosition(dayTimes.getPoints().get(options.hour * 60 + options.minute));

        // The two fixed-date days are recomputed when there are no previous options or when the
        // place has changed.
        boolean placeChanged = lastOptions == null
                || !options.isSameLocation(lastOptions);
        result.setJunDecUpdated(placeChanged);
        result.setJune21Times(june21Times = computeDayTimes(june21Times, placeChanged,
                options.latitude,
                options.longitude,
                options.year,
                Calendar.JUNE, 21, options.timeZone));
        result.setDecember21Times(december21Times = computeDayTimes(december21Times, placeChanged,
                options.latitude,
                options.longitude,
                options.year,
                Calendar.DECEMBER, 21, options.timeZone));
        // placeChanged is tested first, so lastOptions is not dereferenced when null. With
        // needsYearEvents false, cached periods are reused, or computed once if none exist.
        result.setDayEvents(periods = computePeriods(periods, options.needsYearEvents &&
                        (placeChanged || lastOptions.needsYearEvents != options.needsYearEvents
                                || options.differsByTime(lastOptions) || lastOptions.year != options.year),
                options.latitude,
                options.longitude,
                options.year,
                options.hour, options.minute, options.timeZone));

        // Saved only after every comparison above has used the previous value.
        lastOptions = options;

        return result;
    }
}
