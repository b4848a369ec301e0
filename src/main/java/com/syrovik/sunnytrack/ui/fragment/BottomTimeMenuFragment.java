/*
 * Keeps the selected date and time in one Calendar and shows it in a bottom toolbar: a date label,
 * a time label with optional zone name and id, and a TimeSliderView in 5-minute steps that also
 * draws the SunData passed to setSunData(). Slider drags, a date picker opened from the date label
 * and a time picker opened by tapping the slider area each change the calendar, refresh the views
 * and report the calendar to the host through OnTimeChangedListener. onResume() creates the
 * calendar unless recent saved state supplied it, and reapplies the zone and 12/24-hour
 * preferences before the first display.
 */
package com.syrovik.sunnytrack.ui.fragment;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.sun.core.util.DatePickerHelper;
import app.sun.core.util.TimeZoneFormatter;
import app.sun.core.model.SunData;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.view.TimeSliderView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Shows a toolbar, containing date and time views.
 * Note: {@code onAttach()} can determine, if the activity implements
 * the {@link com.syrovik.sunnytrack.ui.fragment.BottomTimeMenuFragment.OnTimeChangedListener}
 * interface. If it does not, a {@code RuntimeException} will be thrown.
 * Call {@code setSunData()} to set your current {@code SunData} instance.
 * This will be visualized in the "time slider".
 */
public class BottomTimeMenuFragment extends Fragment {

    /** Lets the implementing Activity listen to events,
     * when the time of the current {@code BottomTimeMenuFragment} changes.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(Calendar calendat);
    }

    /**
     * Stays null until it is restored in onCreate() or created in onResume(). Everything that reads it runs
     * after that.
     */
    private Calendar calendar = null;

    private SharedPreferences preferences;
    private TextView dateView;
    private TextView timeView;
    private TextView timezoneView;
    private TextView timezoneIdView;
    private TimeSliderView timeSlider;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat12h;
    private SimpleDateFormat timeFormat24h;
    /**
     * Only ever points at one of the two formats above, which lets showTimePicker() compare
     * references to pick 24-hour mode.
     */
    private SimpleDateFormat timeFormat;
    private OnTimeChangedListener timeChangedListener;

    /**
     * When true the zone labels stay visible even if the calendar uses the device zone.
     */
    private boolean showTimezone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved time is reused only if saved less than 1000 * 60 * 2 = 120000 ms (two minutes)
        // ago; older state is dropped, so onResume() recreates the calendar at the current time.
        super.onCreate(savedInstanceState);

        // Restore time from bundle
        if(savedInstanceState != null && savedInstanceState.getLong("saved_at_timestamp" ) > System.currentTimeMillis() - 1000 * 60 * 2)
            calendar = (Calendar) savedInstanceState.getSerializable("time");

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Init date and time formats
        dateFormat = new SimpleDateFormat("dd. MMM", Locale.getDefault());
        timeFormat12h = new SimpleDateFormat("h:mm a", Locale.getDefault());
        timeFormat24h = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // This is only a starting value. onResume() picks the format from the preferences.
        timeFormat = timeFormat24h;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _view =
                inflater.inflate(
                    R.layout.fragment_bottom_time_menu,
                    container, false);

        Toolbar _toolbar =
                _view.findViewById(R.id.tbBottomTimeMenu);

        _toolbar.inflateMenu(R.menu.bottom_time_menu);

        MenuItem _dateItem =
                _toolbar.getMenu().findItem(R.id.btm_menuitm_date);

        MenuItem _timeItem =
                _toolbar.getMenu().findItem(R.id.btm_menuitm_time);

        dateView =
                _dateItem.getActionView().findViewById(R.id.tvDate);

        timeView =
                _timeItem.getActionView().findViewById(R.id.tvTime);

        timezoneView =
                _timeItem.getActionView().findViewById(R.id.tvTimezone);

        timezoneIdView =
                _timeItem.getActionView().findViewById(R.id.tvTimezoneID);

        timeSlider =
                _timeItem.getActionView().findViewById(R.id.tsvTimeSlider);

        timeSlider.setOnValueChangedListener(new TimeSliderView.ValueListener() {
            @Override
            public void onDragStart() {

            }

            @Override
            public void onValueChanged(int newVal, boolean fromUser) {
                if (fromUser) {
                    // Each slider step is 5 minutes: value 150 is minute 750, so hour 12 and
                    // minute 30. Only changes flagged as from the user are applied and reported.
                    calendar.set(Calendar.HOUR_OF_DAY, (newVal * 5) / 60);
                    calendar.set(Calendar.MINUTE, (newVal * 5) % 60);

                    BottomTimeMenuFragment.this.updateTimeViews();
                    notifyTimeChanged();
                }
            }

            @Override
            public void onDragEnd() {

            }
        });

        View.OnTouchListener _touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick keeps click accessibility events; every event goes to the gesture
                // detector and is consumed. Both a confirmed single tap and a double tap open the
                // date picker, because a double tap never produces onSingleTapConfirmed.
                v.performClick();

                gestureDetector.onTouchEvent(event);
                return true;
            }

            private GestureDetector gestureDetector =
                    new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    showDatePicker();
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    showDatePicker();
                    return true;
                }
            });
        };

        dateView.setOnTouchListener(_touchListener);
        _dateItem.getActionView().setOnTouchListener(_touchListener);

        // D-pad center opens the picker on its release. Other keys return false and pass on.
        dateView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) BottomTimeMenuFragment.this.showDatePicker();

                    return true;
                }

                return false;
            }
        });

        View _touchLayout = _view.findViewById(R.id.llBtmTimeSliderParent);
        // Taps anywhere on the slider's parent layout, not only on the slider, open the time
        // picker.
        timeSlider.attachTapListener(_touchLayout, new TimeSliderView.TapListener() {
            @Override
            public void onTap() {
                showTimePicker();
            }
        });

        View _parent = _view.findViewById(R.id.flLayoutBottomTimeMenu);
        ViewTreeObserver observer = _parent.getViewTreeObserver();
        // The expander needs a finished layout to know the slider's position before it can enlarge
        // the touch area.
        observer.addOnGlobalLayoutListener(new TouchAreaExpander(_touchLayout, _parent));

        return _view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the listener. The reference is cleared in onDetach().
        if (context instanceof OnTimeChangedListener)
            this.timeChangedListener = (OnTimeChangedListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement OnTimeChangedListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.timeChangedListener = null;
    }

    @Override
    public void onResume() {
        // Runs after onCreateView and on each return to the fragment, so preference changes made
        // meanwhile take effect here.
        TimeZone _preferredTimeZone = getPreferredTimeZone();

        if(calendar == null)
            calendar = Calendar.getInstance(_preferredTimeZone);
        else if(!calendar.getTimeZone().equals(_preferredTimeZone)) {
            // Changing the zone keeps the instant but changes the wall-clock time shown, so the
            // host is told.
            calendar.setTimeZone(_preferredTimeZone);
            this.notifyTimeChanged();
        }

        showTimezone = preferences.getString(
                "pref_timezone_show_selected",
                getResources().getString(R.string.pref_timezone_show_selected_default))
                .equals("always");

        boolean _timeFormat24Hours = SettingsFragment.isTimeFormat24h(preferences, getContext());

        // Must be chosen before updateTimeZoneFormats(), which sets the zone only on the format
        // currently held in timeFormat.
        timeFormat = _timeFormat24Hours ? timeFormat24h : timeFormat12h;
        timeSlider.setFormatTimeSetting24(_timeFormat24Hours);

        updateTimeZoneFormats();
        updateDateView();
        updateTimeViews();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The timestamp is stored with the time so onCreate() can reject stale state.
        outState.putSerializable("time", calendar);
        outState.putLong("saved_at_timestamp", System.currentTimeMillis());
    }

    /**
     * Makes the labels show time in the calendar's zone rather than the device zone; the unused
     * time format keeps its old zone until it is chosen and this runs again.
     */
    private void updateTimeZoneFormats() {
        TimeZone _timeZone = calendar.getTimeZone();

        dateFormat.setTimeZone(_timeZone);
        timeFormat.setTimeZone(_timeZone);
    }

    private void notifyTimeChanged() {
        if(this.timeChangedListener != null)
            timeChangedListener.onTimeChanged(calendar);
    }

    private void updateDateView() {
        dateView.setText(dateFormat.format(calendar.getTime()));
    }

    private void updateTimeViews() {
        this.timeView.setText(timeFormat.format(calendar.getTime()));

        // Zone labels are hidden only when the calendar uses the device zone and showTimezone is
        // off; otherwise the zone name, computed for the current instant, and the zone id are
        // shown. timezoneIdView is null-checked because the layout may lack it.
        if(calendar.getTimeZone().equals(TimeZone.getDefault()) && !showTimezone) {
            timezoneView.setVisibility(View.GONE);
            if(timezoneIdView != null)
                timezoneIdView.setVisibility(View.GONE);
        }
        else {
            timezoneView.setVisibility(View.VISIBLE);
            timezoneView.setText(TimeZoneFormatter.getTimeZoneName(calendar.getTimeInMillis(), calendar.getTimeZone()));
            if(timezoneIdView != null) {
                timezoneIdView.setVisibility(View.VISIBLE);
                timezoneIdView.setText(calendar.getTimeZone().getID());
            }
        }

        // Minutes of the day divided by 5 and truncated: 12:34 is 754 minutes, slider value 150,
        // which reads back as 12:30.
        timeSlider.setValue((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / 5);
    }

    /**
     * Calendar.set(year, month, day) keeps hour and minute; the time views are refreshed too
     * because the zone name is computed for the new instant.
     */
    private void setDate(int year, int month, int day) {
        calendar.set(year, month, day);
        updateDateView();
        updateTimeViews();

        notifyTimeChanged();
    }

    private TimeZone getPreferredTimeZone() {
        // Defaults to the device zone; otherwise the stored id, falling back to the device zone's
        // id. TimeZone.getTimeZone returns GMT for an id it does not know.
        boolean _useDefaultTimeZone = preferences.getBoolean("pref_timezone_from_device", true);
        TimeZone _preferredTimezone = _useDefaultTimeZone
                ? TimeZone.getDefault()
                : TimeZone.getTimeZone(
                preferences.getString("pref_timezone",
                        TimeZone.getDefault().getID()));

        return _preferredTimezone;
    }

    private void showDatePicker() {
        DatePickerHelper.show(getActivity(), new DatePickerHelper.OnDateSetListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                BottomTimeMenuFragment.this.setDate(year, month, dayOfMonth);
            }
        }, calendar);
    }

    private void showTimePicker() {
        // The dialog opens at the calendar's hour and minute and uses 24-hour mode when timeFormat
        // is the 24-hour instance; a chosen time keeps the date.
        TimePickerDialog _tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minutes);

                updateTimeViews();
                notifyTimeChanged();
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), /*is24Hour=*/ timeFormat == timeFormat24h);

        _tpd.setButton(
                TimePickerDialog.BUTTON_NEUTRAL,
                this.getResources().getString(R.string.now),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral "now" button resets the calendar to the current instant, and the
                // date view is refreshed too since the day may differ.
                calendar.setTimeInMillis(System.currentTimeMillis());

                updateDateView();
                updateTimeViews();
                notifyTimeChanged();
            }
        });

        _tpd.show();
    }

    /** Sets the current {@link SunData} instance.
     * @param sunData A new {@link SunData} instance.
     */
    public void setSunData(SunData sunData) {
        // Ignored before onCreateView has created the slider, or when sunData is null.
        if(timeSlider != null && sunData != null)
            timeSlider.setSunDataAndRefresh(sunData);
    }

    /**
     * Returns the fragment's own Calendar, not a copy, so a caller's changes alter the selected
     * time without refreshing the views; it is null until onCreate restores it or onResume creates
     * it.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    //////
    // Private helper class

    private class TouchAreaExpander implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Widens the area that forwards touches to the slider's parent layout. The listener is
         * never removed; done makes later layout passes return early once the shifted rect has a
         * non-zero bottom.
         */
        private final View timeSliderParent;
        private final View layoutParent;
        private boolean done = false;

        TouchAreaExpander(View timeSliderParent, View layoutParent) {
            this.timeSliderParent = timeSliderParent;
            this.layoutParent = layoutParent;
        }

        @Override
        public void onGlobalLayout() {
            if (done)
                return;

            try {
                Rect rect = new Rect();
                // getHitRect gives the rect in its parent's coordinates; adding the window offset
                // between that parent and layoutParent moves it into layoutParent's coordinates,
                // which TouchDelegate expects.
                this.timeSliderParent.getHitRect(rect);

                int [] _parentPos = new int[2];
                this.layoutParent.getLocationInWindow(_parentPos);

                int[] location = new int[2];
                ((View)this.timeSliderParent.getParent()).getLocationInWindow(location);

                int deltaX = location[0] - _parentPos[0];
                rect.left += deltaX;
                rect.right += deltaX;
                int deltaY = location[1] - _parentPos[1];
                rect.top += deltaY;
                rect.bottom += deltaY;

                // An empty rect means the layout is not ready yet, so retry on the next layout pass
                if(rect.bottom != 0)
                    done = true;

                // Then the rect grows by the slider height to the left, right and bottom. Example:
                // hit rect left 100, right 300, bottom 80, offset (20, 40), slider height 30 gives
                // left 90, right 350, bottom 150.
                rect.bottom += timeSlider.getHeight();
                rect.right += timeSlider.getHeight();
                rect.left -= timeSlider.getHeight();

                // A delegate is installed on every pass until done, each replacing the previous
                // one.
                TouchDelegate touchDelegate = new TouchDelegate(rect, this.timeSliderParent);
                this.layoutParent.setTouchDelegate(touchDelegate);
            }
            catch (Exception ex) {
                // A failure is only logged, leaving the default touch area.
                Log.w(TouchAreaExpander.class.getName(), "Exception during \"expanding time slider touch area\": " + ex);
            }
        }
    }
}
