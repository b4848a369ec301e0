/*
 * Shows sun times and an elevation chart for one location and day. The caller passes latitude,
 * longitude, an instant and a time zone id as intent extras; onCreate builds a Calendar from them
 * and refresh() computes a SunData with SunCalculator, fills the twilight, sunrise, noon, sunset
 * and day-length views from its SunPath and draws the elevation curve. Picking another date in the
 * action bar changes only the calendar's day and calls refresh() again.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import c.a.a.a.d.g;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import app.sun.core.calc.PreferenceHelper;
import app.sun.core.calc.SunCalculator;
import app.sun.core.model.SkyPoint;
import app.sun.core.model.SunData;
import app.sun.core.model.SunPath;
import app.sun.core.util.DatePickerHelper;
import app.sun.core.util.ThemeUtils;

import com.github.mikephil.charting.charts.LineChart;
import com.syrovik.sunnytrack.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SunDataActivity extends AppCompatActivity {

    private double latitude;
    private double longitude;
    /**
     * Assigned only in onCreateOptionsMenu, which runs after onCreate, so it is still null during
     * the first refresh().
     */
    private TextView selectedDateView;
    private Calendar calendar;
    private SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sun_data);

        // Show back button (menu "home") in action bar
        androidx.appcompat.app.ActionBar _actionBar = getSupportActionBar();
        if (_actionBar != null)
            _actionBar.setDisplayHomeAsUpEnabled(true);

        // Receive location and time
        Bundle _extras = getIntent().getExtras();

        // The screen cannot work without its extras, so a missing bundle fails at once; single
        // missing keys do not, since getDouble and getLong return 0 for absent keys.
        if(_extras == null)
            throw new RuntimeException("No extras data received but needed");

        latitude = _extras.getDouble("EXTRA_SEL_LOCATION_LAT");
        longitude = _extras.getDouble("EXTRA_SEL_LOCATION_LNG");
        long _timeInMillis = _extras.getLong("EXTRA_SEL_TIME");
        String _timezoneId = _extras.getString("EXTRA_SEL_TIMEZONE");

        // Init date format
        dateFormat = new SimpleDateFormat("dd. MMM", Locale.getDefault());

        // Init calendar
        calendar = Calendar.getInstance();
        // The zone is set so that the calendar's day fields, and later date changes, are read in
        // the selected zone; the instant itself comes from the passed milliseconds.
        calendar.setTimeZone(TimeZone.getTimeZone(_timezoneId));
        calendar.setTimeInMillis(_timeInMillis);

        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the action bar menu.
        MenuInflater inflater = getMenuInflater();
        // Inflating here also supplies selectedDateView, and the date text is set right after
        // because the refresh() from onCreate had no view to write to yet.
        inflater.inflate(R.menu.sun_data_actionbar_menu, menu);

        // Find the date menu item.
        MenuItem _item = menu.findItem(R.id.sundata_menuitem_sel_date);

        // Assign variable for the TextView.
        selectedDateView = (TextView)_item.getActionView().findViewById(R.id.tvSelDate);

        // Set text.
        updateDateText();

        // The same listener goes on the text view and on the whole action view, so a tap anywhere
        // on the item opens the date picker.
        View.OnClickListener _clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        };

        // Set click listener:
        selectedDateView.setOnClickListener(_clickListener);
        _item.getActionView().setOnClickListener(_clickListener);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes the whole screen from the current calendar: date label, all time views and the
     * chart. SunCalculator receives latitude, longitude and the calendar wrapped in a
     * SunData.DataVersion.
     */
    private void refresh() {
        updateDateText();

        SunData _sunData = SunCalculator.calculate(
                new SunData.DataVersion(latitude, longitude, calendar));

        SunPath _morningPath = _sunData.getSunPath();

        // Update time views
        updateTimeViews(_morningPath);

        // Update elevation chart
        drawChart(_morningPath);
    }

    /**
     * The picker opens at the calendar's date; the chosen date goes through setDate(), which
     * recomputes the screen.
     */
    private void showDatePicker() {
        DatePickerHelper.show(this, new DatePickerHelper.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                SunDataActivity.this.setDate(year, month, dayOfMonth);
            }
        }, calendar);
    }

    /**
     * Calendar.set(year, month, day) changes only the date fields, keeping hour and minute, and
     * takes a zero-based month as java.util.Calendar does.
     */
    private void setDate(int year, int month, int day) {
        calendar.set(year, month, day);
        refresh();
    }

    private void updateDateText() {
        if(selectedDateView != null)
            selectedDateView.setText(dateFormat.format(calendar.getTime()));
    }

    /**
     * Each twilight phase is shown as a span from the event that starts it to the one that ends
     * it, e.g. morning civil twilight runs from civil dawn to sunrise. Times are minutes of the
     * day passed through formatTime, so a missing event shows as "-", and every view is
     * null-checked, so a layout without one of them just skips that row.
     */
    private void updateTimeViews(SunPath sunPath) {
        TextView _twiMornAstro = findViewById(R.id.tvTimeTwiMornAstro);
        if(_twiMornAstro != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getAstroDawn()),
                    this.formatTime(sunPath.getNauticalDawn()));
            _twiMornAstro.setText(_val);
        }

        TextView _twiMornNauti = findViewById(R.id.tvTimeTwiMornNauti);
        if(_twiMornNauti != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getNauticalDawn()),
                    this.formatTime(sunPath.getCivilDawn()));
            _twiMornNauti.setText(_val);
        }

        TextView _twiMornCivil = findViewById(R.id.tvTimeTwiMornCivil);
        if(_twiMornCivil != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getCivilDawn()),
                    this.formatTime(sunPath.getSunrise()));
            _twiMornCivil.setText(_val);
        }

        TextView _sunriseSpan = findViewById(R.id.tvTimeSunriseSpan);
        if(_sunriseSpan != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getSunrise()),
                    this.formatTime(sunPath.getSunriseEnd()));
            _sunriseSpan.setText(_val);
        }

        TextView _solarNoon = findViewById(R.id.tvTimeSolarNoon);
        if(_solarNoon != null)
            _solarNoon.setText(this.formatTime(sunPath.getSolarNoon()));

        TextView _sunsetSpan = findViewById(R.id.tvTimeSunsetSpan);
        if(_sunsetSpan != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getSunsetStart()),
                    this.formatTime(sunPath.getSunset()));
            _sunsetSpan.setText(_val);
        }

        TextView _sunset = findViewById(R.id.tvTimeSunset);
        if(_sunset != null)
            _sunset.setText(this.formatTime(sunPath.getSunset()));

        TextView _twiEveCivil = findViewById(R.id.tvTimeTwiEveCivil);
        if(_twiEveCivil != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getSunset()),
                    this.formatTime(sunPath.getCivilDusk()));
            _twiEveCivil.setText(_val);
        }

        TextView _twiEveNauti = findViewById(R.id.tvTimeTwiEveNauti);
        if(_twiEveNauti != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getCivilDusk()),
                    this.formatTime(sunPath.getNauticalDusk()));
            _twiEveNauti.setText(_val);
        }

        TextView _twiEveAstro = findViewById(R.id.tvTimeTwiEveAstro);
        if(_twiEveAstro != null) {
            String _val = getResources().getString(
                    R.string.sundataview_time_span_value,
                    this.formatTime(sunPath.getNauticalDusk()),
                    this.formatTime(sunPath.getAstroDusk()));
            _twiEveAstro.setText(_val);
        }

        TextView _sunrise = findViewById(R.id.tvTimeSunrise);
        if(_sunrise != null)
            _sunrise.setText(this.formatTime(sunPath.getSunrise()));

        TextView _duration = findViewById(R.id.tvTimeDaylength);
        if(_duration != null) {
            int _dayLength;
            // Day length in minutes. When sunset's minute is below sunrise's, the day crosses
            // midnight and wraps: sunrise 1380 (23:00) and sunset 300 (05:00) give (1440 - 1380) +
            // 300 = 360 minutes.
            if(sunPath.getSunrise() != null && sunPath.getSunset() != null) {
                if (sunPath.getSunrise() <= sunPath.getSunset())
                    _dayLength = sunPath.getSunset() - sunPath.getSunrise();
                else
                    _dayLength = (24 * 60 - sunPath.getSunrise()) + sunPath.getSunset();
            }
            else {
                // No sunrise or sunset: decide between polar day and polar night
                if(sunPath.getSkyPoints().get(1000).getElevation() > -0.833f)
                    _dayLength = 24 * 60;
                else
                    _dayLength = 0;
            }

            // A full day of 1440 minutes is written as "24:00" directly instead of going through
            // formatDuration.
            _duration.setText(_dayLength == 24 * 60 ? "24:00" : PreferenceHelper.formatDuration(_dayLength));
        }
    }

    /** Formats the specified minutes of the day as a time.
     * @param minutes Minutes of the day. (0 = 00:00)
     * @return Formatted time value, or "-" if no minutes are given.
     */
    private String formatTime(Integer minutes) {
        return minutes == null ? "-" : PreferenceHelper.formatMinutes(minutes);
    }

    /**
     * Plots elevation from sunrise until the sun first drops below -0.833 degrees, with x counted
     * in minutes after the start and the axes labelled in time of day and degrees.
     */
    private void drawChart(SunPath sunPath) {
        LineChart _chart = findViewById(R.id.lcSunDataChart);
        if(_chart == null)
            return;

        List<SkyPoint> _skyPoints = sunPath.getSkyPoints();

        // Without a sunrise the curve starts at minute 0.
        final int _morningStart = sunPath.getSunrise() != null ? sunPath.getSunrise() : 0;

        ////////////////
        // Data:

        g<c.a.a.a.g.b.e> _lineDataSets = new LineData();
        ArrayList<Entry> _entries = new ArrayList<>();

        // Walks at most one full list of sky points from the start minute, wrapping the index with
        // % 1440 so a day crossing midnight continues from the top of the list. It stops at the
        // first point below the threshold, so a start point already below it yields no entries. X
        // values are offsets: with a start of 360, minute 400 becomes x = 40.
        for(int _currentMinute = _morningStart;
            _currentMinute < _skyPoints.size() + _morningStart;
            _currentMinute++) {

            SkyPoint _skyPoint = _skyPoints.get(_currentMinute % 1440);

            if(_skyPoint.getElevation() < -0.833f)
                break;

            _entries.add(new Entry(_currentMinute - _morningStart, (float)_skyPoint.getElevation()));
        }

        LineDataSet _lineDataSet = new LineDataSet(
                _entries,
                getResources().getString(R.string.sun_elevation));

        // The point circles take the same color as the line.
        _lineDataSet.setColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.sun, getTheme()));
        _lineDataSet.setCircleColor(_lineDataSet.getColor());
        _lineDataSet.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.1f°", value);
            }
        });

        _lineDataSets.addDataSet(_lineDataSet);

        _chart.setData(_lineDataSets);
        ////////////////

        ////////////////
        // X axis:

        _chart.getXAxis().setTextColor(
                ThemeUtils.getThemeColor(
                        R.attr.secondaryTextColor,
                        this, Color.GRAY));

        // Adds the start minute back to turn x offsets into times of day: x = 40 with a start of
        // 360 is labelled as minute 400, and % 1440 keeps labels past midnight within the day.
        _chart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return PreferenceHelper.formatMinutes(
                        ((int)(value + _morningStart)) % 1440);
            }
        });
        ////////////////

        ////////////////
        // Y axis:
        _chart.getAxisLeft().setAxisMinimum(-0.833f);
        // Both Y axes run from the chart's cutoff threshold to 90 degrees, so the curve begins and
        // ends near the bottom edge.
        _chart.getAxisLeft().setAxisMaximum(90.0f);
        _chart.getAxisLeft().setTextColor(
                ThemeUtils.getThemeColor(
                        R.attr.secondaryTextColor,
                        this, Color.GRAY));

        _chart.getAxisLeft().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Keeps the default number formatting and only appends a degree sign.
                String ret = super.getFormattedValue(value) + "°";
                return ret;
            }
        });
        ///////////////

        ///////////////
        // Right Y axis (same as left):
        _chart.getAxisRight().setAxisMinimum(-0.833f);
        _chart.getAxisRight().setAxisMaximum(90.0f);
        _chart.getAxisRight().setTextColor(
                ThemeUtils.getThemeColor(
                        R.attr.secondaryTextColor,
                        this, Color.GRAY));

        _chart.getAxisRight().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return
                        super.getFormattedValue(value) + "°";
            }
        });
        ///////////////

        ///////////////
        // Others:
        _chart.setDescription(null);
        // setDescription(null) hides the description text; nothing is redrawn until the
        // invalidate() below, after all settings are made.
        _chart.getLegend().setTextColor(ThemeUtils.getThemeColor(
                R.attr.secondaryTextColor, this, Color.GRAY));
        ///////////////

        _chart.invalidate();
    }
}
