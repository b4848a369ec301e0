/*
 * Shows a horizontally scrolling day band of 288 steps (0 to 287) under a fixed triangle indicator
 * at the view center; onDraw shifts the band so the step currentValue sits under the triangle. The
 * band is at least getMinFullbandWidthInPx wide and is cached as two bitmaps, hour ticks with
 * labels and colored day-phase segments taken from the SunPath event indices. Touches arrive
 * through onTouch from the view given to attachTapListener: drags change the value and report it
 * to ValueListener, and taps pass through a GestureDetector to TapListener. Both listeners are
 * called unconditionally, so both must be set before touches or setValue arrive.
 */
package com.syrovik.sunnytrack.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import solar.tracker.app.StyleableAttrs;
import solar.tracker.app.model.SunData;
import solar.tracker.app.model.SunPath;

import com.syrovik.sunnytrack.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

public class TimeSliderView extends View implements View.OnTouchListener {

	public interface ValueListener {
		/**
		 * fromUser is true for drags and false for setValue.
		 */
		void onValueChanged(int newValue, boolean fromUser);
		void onDragStart();
		void onDragEnd();
	}
	
	public interface TapListener {
		void onTap();
	}
    
	/**
	 * Both formats print an hour count converted to milliseconds as a UTC instant, e.g. 13 gives
	 * "13" or "1 PM".
	 */
	private final SimpleDateFormat hourFormat = new SimpleDateFormat("H", Locale.getDefault());
	private final SimpleDateFormat ampmFormat = new SimpleDateFormat("h a", Locale.ENGLISH);
	private SimpleDateFormat activeFormat = hourFormat;
	
	private Bitmap trackBitmap, tickBitmap;
	private SunData sunData;
	/**
	 * sliderWidth is the full band in pixels, and touchStartX is the raw screen X of the current
	 * drag anchor.
	 */
	private float sliderWidth, pixelsPerStep, touchStartX;
	/**
	 * Step index; the start value of 144 is 144 × 5 min = 12:00.
	 */
	private int currentValue = 144, startValue;
	/**
	 * snapToValue is true from a touch down until the first move, and a confirmed single tap fires
	 * onTap only while it holds.
	 */
	private boolean snapToValue, use24Hour = true;
	private SunData.DataVersion lastSunData;
	private ValueListener valueListener = null;
	private TapListener tapListener = null;
    
	private final int sunColor, twilightColor, nightColor, overlayColor;
	private final Paint tickPaint, labelPaint, indicatorPaint, segmentPaint, bitmapPaint;
	private final Path indicatorPath;

	public TimeSliderView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// UTC keeps h × 3600000 ms formatting as hour h whatever the device's zone.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		ampmFormat.setTimeZone(tz);
		hourFormat.setTimeZone(tz);
		
		// Load style attributes
		float tickWidth = 0.0f, baseTextSize = 0.0f;
		
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.TimeSliderView, 0, 0);
		try {
			tickWidth = ta.getDimension(1, 0.0f);
			baseTextSize = ta.getDimension(0, 0.0f);
		} finally {
			ta.recycle();
		}

		sunColor = ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme());
		twilightColor = ResourcesCompat.getColor(getResources(), R.color.twilight, getContext().getTheme());
		nightColor = ResourcesCompat.getColor(getResources(), R.color.night, getContext().getTheme());
		overlayColor = ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme());

		tickPaint = new Paint();
		tickPaint.setColor(0xffffffff);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setStrokeWidth(tickWidth);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setFakeBoldText(true);
		labelPaint.setTextSize(baseTextSize);

		indicatorPaint = new Paint();
		indicatorPaint.setColor(0xffffffff);
		indicatorPaint.setStyle(Paint.Style.FILL);

		indicatorPath = new Path();

		segmentPaint = new Paint();
		segmentPaint.setStyle(Paint.Style.FILL);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	private String formatHour(int h) {
		return activeFormat.format(h * 3600000L);
	}
	
	private void buildTickBitmap() {
		if (tickBitmap != null) {
			tickBitmap.recycle();
		}
		
		final int h = getHeight();
		// A zero height leaves no new bitmap to draw on, so nothing is built.
		if (h == 0) {
			return;
		}
		
		// Ticks at steps 0, 12, …, 276, one per hour and 24 in all, each labeled just right of the
		// tick with its baseline at the tick's lower end.
		tickBitmap = Bitmap.createBitmap((int) sliderWidth, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tickBitmap);

		for (int i=0; i <= 287; i++) {
			float x = pixelsPerStep * i;

			if (i % 12 == 0) { // Every hour
				final float tH = h  * 0.6f; // Tick height = 3/5 of the view height
				canvas.drawLine( x, 0, x, tH, tickPaint );
				canvas.drawText( formatHour(i / 12), x + tickPaint.getStrokeWidth() * 2.0f, tH, labelPaint );
			}
		}
	}
	
	private void fillSegment(Canvas canvas, float x1, float x2, int color) {
		segmentPaint.setColor(color);
		canvas.drawRect(x1, 0, x2, canvas.getHeight(), segmentPaint);
	}
    
	private void startDrag(MotionEvent event) {
		startDragWithSnap(event, true);
	}
    
	/**
	 * Later moves measure their offset from touchStartX and add it to startValue.
	 */
	private void startDragWithSnap(MotionEvent event, boolean newSnapToValue) {
		touchStartX  = event.getRawX();
		startValue   = currentValue;
		snapToValue  = newSnapToValue;
	}

	private class ColorStop implements Comparable<ColorStop> {
		protected int position, color;

		ColorStop(int pos, int col) {
			position = pos;
			color = col;
		}

		@Override
		public int compareTo(ColorStop another) {
			// Orders stops by ascending position.
			return position - another.position;
		}
	}

	/**
	 * A null index means the event has no index in this path, so it adds no stop.
	 */
	private void addColorStop(ArrayList<ColorStop> stops, Integer index, int color) {
		if (index != null) {
			stops.add(new ColorStop(index, color));
		}
	}

	/**
	 * Each stop starts a color that runs to the next stop: sunrise gives sun, sunset and dawn give
	 * twilight, and dusk gives night.
	 */
	private void buildSegmentBitmap() {
		if (sunData == null) {
			return;
		}

		SunPath s = sunData.getSunPath();
		
		// Get the list of color stops
		ArrayList<ColorStop> stops = new ArrayList<>();
		addColorStop(stops, s.getSunriseIndex(), sunColor);
		addColorStop(stops, s.getSunsetIndex(), twilightColor);
		addColorStop(stops, s.getDawnIndex(), twilightColor);
		addColorStop(stops, s.getDuskIndex(), nightColor);
		Collections.sort(stops); // Sort by index

		// Build the bitmap
		if (trackBitmap != null) {
			trackBitmap.recycle();
		}
		
		final int h = getHeight();
		if (h == 0) {
			return;
		}
		
		trackBitmap = Bitmap.createBitmap((int) sliderWidth, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(trackBitmap);

		float x = 0;
		// With no stops the whole band takes one color, night if the first point is below -6° and
		// sun otherwise; with stops, this value is replaced before any use.
		int color = stops.size() == 0 ? s.getPoints().get(0).getElevation() < -6.0 ? nightColor : sunColor : 0;
		for (int i=0; i<stops.size(); i++) {
			ColorStop stop = stops.get(i);
			
			// Path indices are divided by 5 to become slider steps. Example: dawn 300, sunrise
			// 330, sunset 1100 and dusk 1130 give steps 60, 66, 220 and 226, so 0–60 is night,
			// then twilight, sun, twilight and night to the end.
			float x2 = pixelsPerStep * stop.position / 5.0f;
			if (i >= 1) { // colored segment [x .. x2]
				fillSegment( canvas, x, x2, color );
			} else {
				// Before the first stop the day wraps, so the band takes the last stop's color.
				if (stop.position > 0) {
					// Color the start with the last stop's color
					fillSegment( canvas, 0, x2, stops.get(stops.size()-1).color );
				}
			}

			x = x2;
			color = stop.color;
		}

		// Finish filling the last segment
		fillSegment(canvas, x, sliderWidth, color);

		// Recording the version lets setSunDataAndRefresh skip unchanged data.
		lastSunData = sunData.getVersion();
		invalidate();
	}

	public void attachTapListener(View touchView, TapListener newTapListener) {
		tapListener = newTapListener;
		// onTouch reads getRawX, so drag offsets are in screen pixels whichever view receives the
		// events.
		touchView.setOnTouchListener(this);
	}

	public int getMinFullbandWidthInPx() {
		try {
			// 800 dp converted with the horizontal dpi, e.g. an xdpi of 320 gives 1600; if reading
			// the metrics throws, 800 is returned.
			return Math.round(getContext().getResources().getDisplayMetrics().xdpi / 160.0f * 800);
		} catch (Exception error) {
			Log.d(TimeSliderView.class.getName(), "getMinFullbandWidthInPx error: " + error);
		}
		return 800;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Rebuilds the band released on detach. onDraw rebuilds the ticks.
		if (trackBitmap == null) {
			buildSegmentBitmap();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Release the bitmaps
		if (trackBitmap != null) {
			trackBitmap.recycle();
			trackBitmap = null;
		}
		if (tickBitmap != null) {
			tickBitmap.recycle();
			tickBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: width 400, pixelsPerStep 5 and value 144 give dx = 200 - 720 = -520.
		final float dx = getWidth()/2.0f - pixelsPerStep * currentValue;
    	
		// Draw track
		if (trackBitmap != null) {
			canvas.drawBitmap( trackBitmap, dx, 0, bitmapPaint );
		} else {
			canvas.drawColor( overlayColor );
		}
    	
		// Draw ticks and labels
		if (tickBitmap == null) {
			// Built lazily, which covers reattachment after onDetachedFromWindow released it.
			buildTickBitmap();
		}
		canvas.drawBitmap(tickBitmap, dx, 0, bitmapPaint);
    	
		// Draw indicator
		if (indicatorPath != null) {
			canvas.drawPath(indicatorPath, indicatorPaint);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
    
		// Band width is at least the minimum full-band width
		sliderWidth   = Math.max(getMinFullbandWidthInPx(), w);
		pixelsPerStep = sliderWidth / 288.0f; // 288 five-minute steps per day
        
		// Build the indicator path
		indicatorPath.reset();
		
		// wTri works out to hTri, so the triangle's half-base equals its height, e.g. a height of
		// 100 gives 36 for both. It points up from just below the bottom edge.
		final float hTri = 0.35f * getHeight() + 1.0f;
		float wTri = (float) Math.sqrt(2.0 * Math.pow(hTri, 2.0) / 2.0);

		indicatorPath.moveTo(w / 2.0f, h + 1 - hTri);
		indicatorPath.lineTo(w / 2.0f + wTri, h + 1);
		indicatorPath.lineTo(w / 2.0f - wTri, h + 1);
		indicatorPath.lineTo(w / 2.0f, h + 1 - hTri);
        
		buildTickBitmap();
		buildSegmentBitmap();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the detector first so it can recognize taps before the drag
		// handling.
		gestureDetector.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startDrag(event);
				valueListener.onDragStart();
				return true;
            
			case MotionEvent.ACTION_MOVE:
				snapToValue = false;
                
				// Moving the finger left gives a positive offset and a later value, e.g. 50 px
				// left at 5 px per step adds 10 steps.
				final float offsetInPx = -1.0f * (event.getRawX() - touchStartX);
				currentValue = Math.min(287, Math.max(startValue + (int) (offsetInPx / pixelsPerStep), 0));

				// While pushed past either end, the drag re-anchors at the current touch so
				// reversing direction moves at once instead of first taking back the overshoot.
				if ((currentValue == 0 && offsetInPx < 0) || (currentValue == 287 && offsetInPx > 0)) {
					startDragWithSnap(event, false);
				}

				invalidate();
				valueListener.onValueChanged(currentValue, true);
				return true;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				valueListener.onDragEnd();
				return true;
		}
		return false;
	}
    
	/**
	 * Rebuilds an existing tick bitmap without invalidating; if there is none, the next onDraw
	 * builds it with the new format.
	 */
	public void setFormatTimeSetting24(boolean newUse24) {
		if (use24Hour != newUse24) {
			activeFormat = newUse24 ? hourFormat : ampmFormat;

			if (tickBitmap != null) {
				buildTickBitmap();
			}

			use24Hour = newUse24;
		}
	}
    
	public void setOnValueChangedListener(ValueListener newListener) {
		valueListener = newListener;
	}
    
	public void setSunDataAndRefresh(SunData newSunData) {
		sunData = newSunData;
        // Rebuilds only if there is no band yet, no recorded version, or the version differs;
        // newSunData must not be null.
        if (trackBitmap == null || lastSunData == null || newSunData.getVersion().differsFrom(lastSunData)) {
            buildSegmentBitmap();
        }
	}
    
	public void setValue(int newValue) {
		// Values that are unchanged or outside 0 to 287 are ignored.
		if (newValue != currentValue && newValue >= 0 && newValue <= 287) {
			currentValue = newValue;
			invalidate();
			valueListener.onValueChanged(newValue, false);
		}
	}

	/**
	 * Initialized before the constructor body runs, after View's constructor has set the context.
	 * A double tap fires onTap whether or not the finger moved.
	 */
	private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (snapToValue) {
				tapListener.onTap();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			tapListener.onTap();
			return true;
		}
	});
}
