/*
 * Runs the bottom time menu: a time card and a date card, each with a slider and a tap-to-open
 * picker, all editing one shared Calendar. The sliders reach that Calendar through the
 * TimeProvider methods getCalendar and getLock, and report their changes back through
 * notifyTimeChanged. Each change updates the texts under the lock, then refreshes both sliders and
 * calls the host activity's OnTimeChangedListener. On phones only one card is expanded at a time.
 * In landscape, when the view reaches a threshold width, both are expanded. onResume applies the
 * 12/24-hour and time-zone preferences, and onCreate restores a saved time only if it was saved
 * recently.
 */
package com.syrovik.sunnytrack.ui.base.timemenu;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.dialog.DatePickerHelper;
import com.syrovik.sunnytrack.model.SunCalcResult;
import com.syrovik.sunnytrack.ui.settings.SettingsFragment;
import com.syrovik.sunnytrack.util.TimeFormatter;
import com.syrovik.sunnytrack.util.TimeZones;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeMenuFragment extends Fragment implements AbstractSliderView.TimeProvider {
    /**
     * Implemented by the host activity, which onAttach enforces; called after every change of the
     * selected time.
     */
    public interface OnTimeChangedListener {
        void onTimeSelectionChanged();
    }

    /**
     * Guards calendar; the sliders get the same monitor through getLock, so picker callbacks and
     * slider drags are serialized.
     */
    private final Object lock = new Object();
    /**
     * The single selected time, shared by reference with both sliders; onCreate may replace it
     * with a restored instance.
     */
    private Calendar calendar = Calendar.getInstance();

    private final TimeFormatter timeFormatter = TimeFormatter.getInstance();
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat12;
    private SimpleDateFormat timeFormat24;
    /**
     * Always points at timeFormat12 or timeFormat24; showTimePicker compares references to choose
     * the picker's 24-hour mode.
     */
    private SimpleDateFormat timeFormat;
    private TextView timeExpandedText;
    private TextView timeCollapsedText;
    private TextView dateExpandedText;
    private TextView dateCollapsedText;
    private TextView timeZoneText;
    private TextView timeZoneIdText;
    private View timeSliderParent;
    private TimeSliderView timeSlider;
    private View dateSliderParent;
    private DateSliderView dateSlider;
    private SharedPreferences preferences;
    private CardView timeCard;
    private CardView dateCard;
    private OnTimeChangedListener timeChangedListener;
    private View bottomMenuLayout;
    /**
     * Decided on the first global layout, after the view has a measured width.
     */
    private boolean tabletMode = false;
    /**
     * In phone mode, true expands the time card and false expands the date card.
     */
    private boolean timeSelected = true;
    private boolean showTimeZoneAlways;

    private void setTimeExpanded(boolean expanded) {
        // Only the collapsed card is clickable, so tapping it expands it while the expanded card
        // leaves touches to its slider.
        timeSliderParent.setClickable(!expanded);
        timeSliderParent.setFocusable(!expanded);
        if (expanded) {
            timeCollapsedText.setVisibility(View.GONE);
            timeExpandedText.setVisibility(View.VISIBLE);
            timeSlider.setVisibility(View.VISIBLE);
        } else {
            timeSlider.setVisibility(View.GONE);
            timeExpandedText.setVisibility(View.GONE);
            timeCollapsedText.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = timeCard.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)layoutParams;
            // Expanded: width 0 with weight 1 lets the card take the row's remaining space;
            // collapsed: it wraps its text with weight 0.
            lparams.width = expanded ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            lparams.weight = expanded ? 1 : 0;
            timeCard.requestLayout();
        }
        if (expanded) {
            // In phone mode the slider listens on the whole bottom menu, so a drag anywhere on it
            // moves the slider; a tap opens the time picker.
            timeSlider.setupTouchListener(tabletMode ? timeSliderParent : bottomMenuLayout, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker();
                }
            });
            // Called again so the zone labels reflect the newly selected card.
            updateTimeText();
        } else {
            timeSliderParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeSelected = true;
                    refreshExpandedState();
                }
            });
            // A collapsed time card never shows the zone labels.
            timeZoneText.setVisibility(View.GONE);
            if (timeZoneIdText != null) timeZoneIdText.setVisibility(View.GONE);
        }
    }

    private void setDateExpanded(boolean expanded) {
        dateSliderParent.setClickable(!expanded);
        dateSliderParent.setFocusable(!expanded);
        if (expanded) {
            dateCollapsedText.setVisibility(View.GONE);
            dateExpandedText.setVisibility(View.VISIBLE);
            dateSlider.setVisibility(View.VISIBLE);
        } else {
            dateSlider.setVisibility(View.GONE);
            dateExpandedText.setVisibility(View.GONE);
            dateCollapsedText.setVisibility(View.VISIBLE);
        }
        ViewGroup.LayoutParams layoutParams = dateCard.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)layoutParams;
            lparams.width = expanded ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
            lparams.weight = expanded ? 1 : 0;
            dateCard.requestLayout();
        }

        if (expanded) {
            // Same touch rule as the time card; a tap here opens the date picker.
            dateSlider.setupTouchListener(tabletMode ? dateSliderParent : bottomMenuLayout,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            // Refreshes both sliders and notifies the listener whenever the date card expands.
            refreshSlidersAndNotify();
        } else {
            dateSliderParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches phone mode to the date card; refreshExpandedState then swaps which
                    // card is expanded.
                    timeSelected = false;
                    refreshExpandedState();
                }
            });
        }
    }

    private void refreshExpandedState() {
        // Tablet mode expands both cards, then clears the bottom-menu touch listener and both
        // parents' click listeners that phone mode may have set.
        if (tabletMode) {
            setDateExpanded(true);
            setTimeExpanded(true);
            bottomMenuLayout.setOnTouchListener(null);
            dateSliderParent.setOnClickListener(null);
            timeSliderParent.setOnClickListener(null);
        } else {
            // The other card is collapsed before the chosen one expands.
            if (timeSelected) {
                setDateExpanded(false);
                setTimeExpanded(true);
            } else {
                setTimeExpanded(false);
                setDateExpanded(true);
            }
        }
    }

    /**
     * Reads calendar, so callers hold lock.
     */
    private void updateDateText() {
        String date = dateFormat.format(calendar.getTime());
        dateExpandedText.setText(date);
        dateCollapsedText.setText(date);
    }

    private void updateTimeText() {
        String time = timeFormat.format(calendar.getTime());
        timeExpandedText.setText(time);
        timeCollapsedText.setText(time);
        // Zone labels appear only for the selected time card, and only when the zone differs from
        // the device default or the preference asks for always.
        if (timeSelected && (!calendar.getTimeZone().equals(TimeZone.getDefault())
                || showTimeZoneAlways)) {
            timeZoneText.setVisibility(View.VISIBLE);
            // The offset is computed for the selected instant, so a daylight-saving change on the
            // chosen date is reflected.
            timeZoneText.setText(TimeZones.formatUtcOffset(timeFormatter,
                    calendar.getTimeInMillis(), calendar.getTimeZone()));
            if (timeZoneIdText != null) {
                timeZoneIdText.setVisibility(View.VISIBLE);
                timeZoneIdText.setText(calendar.getTimeZone().getID());
            }
        } else {
            timeZoneText.setVisibility(View.GONE);
            if (timeZoneIdText != null) timeZoneIdText.setVisibility(View.GONE);
        }
    }

    private void showTimePicker() {
        TimePickerDialog timePickerDialog;
        // The dialog is built under the lock so the starting hour and minute come from one
        // consistent reading.
        synchronized (lock) {
            timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    synchronized (lock) {
                        // Only hour and minute change; the date stays as it was.
                        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        calendar.set(Calendar.MINUTE, selectedMinute);
                        updateTimeText();
                    }
                    // Slider refresh and notification run after the lock is released.
                    refreshSlidersAndNotify();
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), timeFormat == timeFormat24);
        }
        timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        synchronized (lock) {
                            // The "now" button resets to the current instant, which can change the
                            // date too, so both texts are updated.
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            updateDateText();
                            updateTimeText();
                        }
                        refreshSlidersAndNotify();
                    }
                });
        timePickerDialog.show();
    }

    private void showDatePicker() {
        synchronized (lock) {
            DatePickerHelper.showDatePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int selectedYear,
                                      int selectedMonth, int selectedDay) {
                    synchronized (lock) {
                        // Calendar months are zero-based like DatePicker's, and hour and minute
                        // are kept.
                        calendar.set(selectedYear, selectedMonth, selectedDay);
                        updateDateText();
                        // Refreshed as well because the UTC offset label depends on the date.
                        updateTimeText();
                    }
                    refreshSlidersAndNotify();
                }
            }, calendar);
        }
    }

    @Override
    public void onResume() {
        // Preferences are re-read on every resume, so changes made in settings apply when the user
        // returns.
        showTimeZoneAlways = preferences.getString("pref_timezone_show_selected",
                getResources().getString(R.string.pref_timezone_show_selected_default))
                .equals("always");
        boolean use24HourFormat = SettingsFragment.use24HourFormat(preferences, getContext());
        timeFormat = use24HourFormat ? timeFormat24 : timeFormat12;
        timeSlider.setFormatTimeSetting24(use24HourFormat);

        TimeZone selectedTimeZone = getSelectedTimeZone();
        boolean timeZoneChanged = false;
        synchronized (lock) {
            if (!calendar.getTimeZone().equals(selectedTimeZone)) {
                // setTimeZone keeps the instant, so the displayed wall-clock time shifts to the
                // new zone.
                calendar.setTimeZone(selectedTimeZone);
                timeZoneChanged = true;
            }
            TimeZone timeZone = calendar.getTimeZone();
            dateFormat.setTimeZone(timeZone);
            // Only the active format gets the zone, and it is reassigned just above on each
            // resume.
            timeFormat.setTimeZone(timeZone);
            updateDateText();
            updateTimeText();
        }
        // Listeners are notified only when the zone actually changed.
        if (timeZoneChanged) {
            refreshSlidersAndNotify();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("time", calendar);
        // The timestamp lets onCreate discard a stale saved time.
        outState.putLong("saved_at_timestamp", System.currentTimeMillis());
    }

    /**
     * Returns the live shared instance; the lock is released on return, so a caller needing
     * consistent reads should hold getLock() itself.
     */
    public Calendar getSyncedCalendar() {
        synchronized (getLock()) {
            return getCalendar();
        }
    }

    public void setSunData(SunCalcResult sunData) {
        // Ignored before onCreateView has found the sliders, and ignored when sunData is null.
        if (timeSlider != null && sunData != null && dateSlider != null) {
            timeSlider.setSunData(sunData);
            dateSlider.setSunData(sunData);
        }
    }

    public boolean isDateSliderShown() {
        // True in tablet mode, or in phone mode when the date card is the expanded one.
        return !timeSelected || tabletMode;
    }

    @Override
    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public Object getLock() {
        return lock;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimeChangedListener) {
            timeChangedListener = (OnTimeChangedListener) context;
        } else {
            // A host that does not implement the listener fails here, at attach time.
            throw new RuntimeException(context.toString()
                    + " must implement OnTimeChangedListener");
        }
    }

    @Override
    public void notifyTimeChanged() {
        synchronized (lock) {
            updateDateText();
            updateTimeText();
        }
        refreshSlidersAndNotify();
    }

    private void refreshSlidersAndNotify() {
        dateSlider.refresh();
        timeSlider.refresh();
        // The listener is null after onDetach, so late changes only refresh the sliders.
        if (timeChangedListener != null) {
            timeChangedListener.onTimeSelectionChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore the selected time only if it was saved within the last two minutes.
        if (savedInstanceState != null) {
            long savedAtTimestamp = savedInstanceState.getLong("saved_at_timestamp");
            // Saved within 120 000 ms: a time saved 90 s ago is restored, while one saved 3
            // minutes ago leaves the current time.
            if (savedAtTimestamp > System.currentTimeMillis() - (120 * 1000)) {
                calendar = (Calendar) savedInstanceState.getSerializable("time");
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        dateFormat = new SimpleDateFormat("dd. MMM", Locale.getDefault());
        timeFormat12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        // The 24-hour format is the default until onResume reads the preference.
        timeFormat = timeFormat24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    private TimeZone getSelectedTimeZone() {
        // The device zone is used unless the preference turns it off; then the stored zone ID is
        // used, defaulting to the device zone's ID.
        if (preferences.getBoolean("pref_timezone_from_device", true)) {
            return TimeZone.getDefault();
        } else {
            return TimeZone.getTimeZone(preferences.getString("pref_timezone", TimeZone.getDefault().getID()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layoutView = inflater.inflate(R.layout.fragment_bottom_time_menu, container, false);

        dateCard = layoutView.findViewById(R.id.cvToolbarBottomCardContainerDate);
        timeCard = layoutView.findViewById(R.id.cvToolbarBottomCardContainerTime);
        bottomMenuLayout = layoutView.findViewById(R.id.flLayoutBottomTimeMenu);
        dateSliderParent = layoutView.findViewById(R.id.rlBtmDateSliderParent);
        timeSliderParent = layoutView.findViewById(R.id.rlBtmTimeSliderParent);
        dateCollapsedText = layoutView.findViewById(R.id.tvDateCollapsed);
        dateExpandedText = layoutView.findViewById(R.id.tvDateExpanded);
        timeExpandedText = layoutView.findViewById(R.id.tvTimeExpanded);
        timeCollapsedText = layoutView.findViewById(R.id.tvTimeCollapsed);
        timeZoneText = layoutView.findViewById(R.id.tvTimezone);
        timeZoneIdText = layoutView.findViewById(R.id.tvTimezoneID); // may be null on some layouts
        timeSlider = layoutView.findViewById(R.id.tsvTimeSlider);
        timeSlider.setTimeProviderAndListener(this);
        dateSlider = layoutView.findViewById(R.id.tsvDateSlider);
        dateSlider.setTimeProviderAndListener(this);

        // Runs once after the first layout, when the width is known, then removes itself.
        layoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tablet mode needs landscape and a width at or above the threshold dimension in
                // pixels.
                tabletMode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                        layoutView.getWidth() >= getResources().getDimensionPixelSize(R.dimen.bottom_slider_tablet_mode_threshold_width));
                if (tabletMode) {
                    refreshExpandedState();
                }
                layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Sets phone-mode state first, since tabletMode is still false until the layout listener
        // runs.
        refreshExpandedState();

        return layoutView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so notifications stop after detaching.
        timeChangedListener = null;
    }
}
