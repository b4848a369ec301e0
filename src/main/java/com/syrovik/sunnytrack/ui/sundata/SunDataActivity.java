package com.syrovik.sunnytrack.ui.sundata;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.dialog.DatePickerHelper;
import com.syrovik.sunnytrack.geocoding.ReverseGeocodeTask;
import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.SunTimes;
import com.syrovik.sunnytrack.model.SunCalcResult.CalcParams;
import com.syrovik.sunnytrack.solar.SunCalculator;
import com.syrovik.sunnytrack.util.LocationUtils;
import com.syrovik.sunnytrack.util.TimeFormatter;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Display all sun related data for the given location and date.
 */
public class SunDataActivity extends AppCompatActivity {

    private Calendar calendar; // The date to display sundata for
    private SimpleDateFormat dateFormat;
    private TextView dateView; // Field where the selected date gets displayed
    private double latitude, longitude;

    // Computation related objects
    private final SunCalculator sunTimesCalculator = new SunCalculator();
    private final TimeFormatter timeFormatter = TimeFormatter.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sun_data);

        // Get needed params
        Bundle extras = getIntent().getExtras();
        // Only a missing bundle fails here. Missing keys read as 0.0, 0 or null.
        if (extras == null)
            throw new RuntimeException("No extras data received but needed");

        latitude = extras.getDouble("EXTRA_SEL_LOCATION_LAT");
        longitude = extras.getDouble("EXTRA_SEL_LOCATION_LNG");
        long initTimeInMillis = extras.getLong("EXTRA_SEL_TIME");
        String initTimeZoneId = extras.getString("EXTRA_SEL_TIMEZONE");

        // Set up and use the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Runs after the background lookup. The title changes only when both an address and a
            // place name were found.
            ReverseGeocodeTask.AddressCallback addressCallback = new ReverseGeocodeTask.AddressCallback() {
                @Override
                public void onAddressResolved(Address address) {
                    if (address != null) {
                        String placeName = LocationUtils.getPlaceName(address);
                        if (placeName != null)
                            actionBar.setTitle(placeName); // Show the place name in the action bar
                    }
                }
            };
            // Reverse geocode in background
            new ReverseGeocodeTask(this, addressCallback)
                    .execute(new LatLng(latitude, longitude));
        }

        // Create a date format for showing the user a date
        dateFormat = new SimpleDateFormat("dd. MMM", Locale.getDefault());

        // Initialize the calendar object with the passed time zone and time
        calendar = Calendar.getInstance();
        // The zone is set so that date fields and the picker use the location's zone. Java maps an
        // unknown zone ID to GMT.
        calendar.setTimeZone(TimeZone.getTimeZone(initTimeZoneId));
        dateFormat.setTimeZone(calendar.getTimeZone());
        calendar.setTimeInMillis(initTimeInMillis);

        // Show the chart and values fitting to the selected location and time
        refreshSunData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sun_data_actionbar_menu, menu);
        MenuItem selDateItem = menu.findItem(R.id.sundata_menuitem_sel_date);
        dateView = selDateItem.getActionView().findViewById(R.id.tvSelDate);
        // The date view exists only once the menu is inflated. Until then, updateDateText skips
        // the text.
        updateDateText(); // Show current date in date text view

        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        };
        dateView.setOnClickListener(dateClickListener);
        // Set on the action view too, so a tap anywhere on the item opens the picker.
        selDateItem.getActionView().setOnClickListener(dateClickListener);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display a date picker dialog so the user can select a date.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener dateChangeListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The month comes 0-based from the picker, as Calendar expects. Hour and minute
                // keep their earlier values.
                calendar.set(year, month, day);
                refreshSunData(); // Show sun data fitting for the changed date
            }
        };

        // Show the date picker dialog to the user
        DatePickerHelper.showDatePicker(this, dateChangeListener, this.calendar);
    }

    /**
     * 1. Update the displayed date text
     * 2. Show the correct sun graph and information and display them.
     */
    private void refreshSunData() {
        // Show new date in used text view
        updateDateText();

        // Calculate sun and twilights data
        SunTimes sunTimes = sunTimesCalculator.calculate(
                new CalcParams(latitude, longitude, calendar, false)).getDayTimes();
        // Both the text views and the chart are fed from the same calculated result.
        showTimes(sunTimes); // Feed sun data to view to display
        drawElevationChart(sunTimes);
    }

    /**
     * Fill the times into the layout.
     */
    private void showTimes(SunTimes sunTimes) {
        // Sunrise
        Chip timeSunriseChip = findViewById(R.id.chTimeSunrise);
        // Each view is filled only if the current layout contains it.
        if (timeSunriseChip != null)
            timeSunriseChip.setText(formatTime(sunTimes.getSunrise()));

        // Sunset
        Chip timeSunsetChip = findViewById(R.id.chTimeSunset);
        if (timeSunsetChip != null)
            timeSunsetChip.setText(formatTime(sunTimes.getSunset()));

        // Day length
        Chip daylengthChip = findViewById(R.id.chTimeDaylength);
        if (daylengthChip != null) {
            // Kept only when a time is missing and the sampled value is above -0.833.
            int lengthInMinutes = 24 * 60; // a full day with sunshine

            // Calculate and show length of day
            Integer sunrise = sunTimes.getSunrise(), sunset = sunTimes.getSunset();
            if (sunrise != null && sunset != null) {
                // Handles a set that falls after midnight. Rise 360 and set 1200 give 840 minutes.
                // Rise 1200 and set 300 give 1440 - 1200 + 300 = 540 minutes.
                if (sunTimes.getSunrise() <= sunTimes.getSunset())
                    lengthInMinutes = sunTimes.getSunset() - sunTimes.getSunrise();
                else
                    lengthInMinutes = 24 * 60 - sunTimes.getSunrise() + sunTimes.getSunset();
            } else { // There is no sunrise or no sunset
                // Reads point 1000, so the list must hold more than 1000 points here. The negated
                // test also counts NaN as night.
                double elevation = sunTimes.getPoints().get(1000).getElevation();
                if (!(elevation > -0.833f)) // It is night now
                    lengthInMinutes = 0;
            }
            // Splits total minutes into hours and minutes, so 540 becomes 9 and 0. Minutes are not
            // zero-padded.
            int hours = lengthInMinutes / 60, minutes = lengthInMinutes % 60;
            // Hours and minutes for the length of day string
            String hoursStr = "" + hours, minutesStr = "" + minutes;
            daylengthChip.setText(getResources().getString(R.string.length_of_day,
                    hoursStr, minutesStr));
        }


        // Twilight morning - astronomical
        TextView twiMornAstroView = findViewById(R.id.tvTimeTwiMornAstro);
        if (twiMornAstroView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getAstronomicalDawn()), formatTime(sunTimes.getNauticalDawn()));
            twiMornAstroView.setText(text);
        }
        // Twilight morning - nautical
        TextView twiMornNautiView = findViewById(R.id.tvTimeTwiMornNauti);
        if (twiMornNautiView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getNauticalDawn()), formatTime(sunTimes.getCivilDawn()));
            twiMornNautiView.setText(text);
        }
        // Twilight morning - civil
        TextView twiMornCivilView = findViewById(R.id.tvTimeTwiMornCivil);
        if (twiMornCivilView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getCivilDawn()), formatTime(sunTimes.getSunrise()));
            twiMornCivilView.setText(text);
        }
        // Golden hour morning
        TextView goldenHourMornView = findViewById(R.id.tvTimeGoldenHourMorn);
        if (goldenHourMornView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getGoldenHourMorningStart()), formatTime(sunTimes.getGoldenHourMorningEnd()));
            goldenHourMornView.setText(text);
        }
        // Sunrise
        TextView sunriseSpanView = findViewById(R.id.tvTimeSunriseSpan);
        if (sunriseSpanView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getSunrise()), formatTime(sunTimes.getSunriseEnd()));
            sunriseSpanView.setText(text);
        }
        // Solar Noon
        TextView solarNoonView = findViewById(R.id.tvTimeSolarNoon);
        if (solarNoonView != null)
            solarNoonView.setText(formatTime(sunTimes.getSolarNoon()));
        // Sunset
        TextView sunsetSpanView = findViewById(R.id.tvTimeSunsetSpan);
        if (sunsetSpanView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getSunsetStart()), formatTime(sunTimes.getSunset()));
            sunsetSpanView.setText(text);
        }
        // Golden hour evening
        TextView goldenHourEveView = findViewById(R.id.tvTimeGoldenHourEve);
        if (goldenHourEveView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getGoldenHourEveningStart()), formatTime(sunTimes.getGoldenHourEveningEnd()));
            goldenHourEveView.setText(text);
        }
        // Twilight evening - civil
        TextView twiEveCivilView = findViewById(R.id.tvTimeTwiEveCivil);
        if (twiEveCivilView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getSunset()), formatTime(sunTimes.getCivilDusk()));
            twiEveCivilView.setText(text);
        }
        // Twilight evening - nautical
        TextView twiEveNautiView = findViewById(R.id.tvTimeTwiEveNauti);
        if (twiEveNautiView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getCivilDusk()), formatTime(sunTimes.getNauticalDusk()));
            twiEveNautiView.setText(text);
        }
        // Twilight evening - astronomical
        TextView twiEveAstroView = findViewById(R.id.tvTimeTwiEveAstro);
        if (twiEveAstroView != null) {
            String text = getResources().getString(R.string.sundataview_time_span_value,
                    formatTime(sunTimes.getNauticalDusk()), formatTime(sunTimes.getAstronomicalDusk()));
            twiEveAstroView.setText(text);
        }
    }

    /**
     * Draw the elevation chart showing the entire elevation for a full 24h day.
     */
    private void drawElevationChart(SunTimes sunTimes) {
        // Find the chart in the layout
        LineChart chart = findViewById(R.id.lcSunDataChart);
        // The chart is skipped entirely when the layout has none.
        if (chart == null) return;

        List<Coordinate> positions = sunTimes.getPoints();

        LineData lineData = new LineData();

        ArrayList<Entry> elevEntries = new ArrayList<>();
        // Start at the rise time if there is one
        int dataOffset = sunTimes.getSunrise() != null ? sunTimes.getSunrise() : 0;
        for (int timeStamp = dataOffset; timeStamp < positions.size() + dataOffset; timeStamp++) {
            // Wraps the index past the end of the list. With offset 400 and 1440 points, indices
            // run 400..1439 and then 0..399, while x runs 0..1439.
            Coordinate sp = positions.get(timeStamp % 1440); // Only 1440 minutes in a 24h day
            // Plotting stops at the first point below -0.833, so only the unbroken stretch
            // starting at the offset is drawn. Later points above that line are left out.
            if (sp.getElevation() < -0.833f) break; // Break if the half sun is below the horizon
            elevEntries.add(new Entry(timeStamp - dataOffset, (float) sp.getElevation()));
        }
        LineDataSet elevationSet = new LineDataSet(elevEntries,
                getResources().getString(R.string.sun_elevation));
        elevationSet.setColor(androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.sun, getTheme()));
        elevationSet.setCircleColor(elevationSet.getColor());
        elevationSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // One decimal place with a degree sign, using the default locale's decimal
                // separator.
                return String.format(Locale.getDefault(), "%.1f°", value);
            }
        });

        lineData.addDataSet(elevationSet);

        chart.setData(lineData);
        chart.getXAxis().setTextColor(ViewUtils.resolveThemeColor(R.attr.secondaryTextColor, this, Color.GRAY));
        // A fixed copy for the anonymous formatter below.
        int finalDataOffset = dataOffset;
        chart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Adding the offset back restores the minute of the day. With offset 400, x = 1100
                // gives 1500 % 1440 = 60.
                return timeFormatter.formatMinutes((int) (value + finalDataOffset) % 1440);
            }
        });
        chart.getAxisLeft().setAxisMinimum(-0.833f);
        chart.getAxisLeft().setAxisMaximum(90);
        chart.getAxisLeft().setTextColor(ViewUtils.resolveThemeColor(R.attr.secondaryTextColor, this, Color.GRAY));
        chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Default axis text with a degree sign appended.
                return super.getFormattedValue(value) + "°";
            }
        });
        chart.getAxisRight().setAxisMinimum(-0.833f);
        chart.getAxisRight().setAxisMaximum(90);
        chart.getAxisRight().setTextColor(ViewUtils.resolveThemeColor(R.attr.secondaryTextColor, this, Color.GRAY));
        chart.getAxisRight().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return super.getFormattedValue(value) + "°";
            }
        });
        chart.setDescription(null);
        chart.getLegend().setTextColor(ViewUtils.resolveThemeColor(R.attr.secondaryTextColor, this, Color.GRAY));
        chart.invalidate();
    }

    /**
     * Format the passed sun time (in minutes of a day) to a string for displaying.
     *
     * @param minutesOfDay time in minutes of day (0..1440 Minutes)
     * @return Formatted time string or a "-" if no time is set
     */
    private String formatTime(Integer minutesOfDay) {
        // A null time shows "-" instead of a formatted time.
        if (minutesOfDay == null) { // No time is given
            return "-";
        } else {
            return timeFormatter.formatMinutes(minutesOfDay);
        }
    }

    /**
     * Update the date text in the action bar.
     */
    private void updateDateText() {
        // Null until onCreateOptionsMenu runs, but refreshSunData is already called from onCreate.
        if (dateView != null)
            dateView.setText(dateFormat.format(calendar.getTime()));
    }
}
