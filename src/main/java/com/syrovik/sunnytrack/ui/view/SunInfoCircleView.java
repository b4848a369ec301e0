/*
 * Draws a top-down sky view in which azimuth, offset by rotationDeg, sets the angle from straight
 * up, clockwise, and elevation sets the distance from the center: 90° is at the center and the
 * -0.833° cutoff lands on the dialRadius ring. onSizeChanged derives dialRadius, the icon size and
 * the label size, then builds both cached bitmaps. onDraw rebuilds those bitmaps when the rotation
 * or data version has moved, copies them onto the canvas, and then draws the live sun line, icon,
 * labels and center dot on top. The setters only store values, so a change appears on the next
 * onDraw.
 */
package com.syrovik.sunnytrack.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import solar.tracker.app.StyleableAttrs;
import solar.tracker.app.model.SkyPoint;
import solar.tracker.app.model.SunData;
import solar.tracker.app.model.SunPath;

import com.syrovik.sunnytrack.R;

/**
 * Draws a compass dial with the sun's day path, the sunrise and sunset bearings and the current
 * sun position. The dial is cached in one bitmap and rebuilt when the rotation changes. The paths
 * and bearings are cached in another and rebuilt when the data version or the rotation changes.
 */
public class SunInfoCircleView extends View {

	/**
	 * The two cached layers are full view size; sunIconBitmap is rescaled in onSizeChanged from
	 * the sun arc stroke width.
	 */
	private Bitmap dialBitmap, skyBitmap, sunIconBitmap;
	private Paint dialRingPaint, labelPaint, sunArcPaint, dialPaint, tickPaint, sunHaloPaint, bitmapPaint, dayArcPaint, nightArcPaint, sunPathPaint, sunsetLinePaint, sunriseLinePaint, centerDotPaint;
	/**
	 * Horizon ring radius in pixels, 0.4 of the shorter side; while it is 0, onDraw draws nothing.
	 */
	private int dialRadius;
	private Path tmpPath;
	private SunData sunData;
	/**
	 * Scratch point that every drawing helper overwrites, so read it right after the call that set
	 * it.
	 */
	private PointF tempPoint;
	/**
	 * Version of sunData as of the last onDraw; a different version triggers a sky rebuild.
	 */
	private SunData.DataVersion lastDataVersion;
	/**
	 * lastRotationDeg is the rotation the dial was last built with. tiltDeg squashes the whole
	 * drawing vertically, e.g. 45 gives half height.
	 */
	private float rotationDeg = 0.0f, tiltDeg = 0.0f, lastRotationDeg = -1.0f;
	private boolean drawElevationText, drawAzimuthText;
	private final Rect textBounds = new Rect();
	
	// Loaded from styled attributes
	private float centerDotRadius = 0.0f, baseTextSize = 0.0f;

	// Elevation below which the sun is not drawn
	private static final float atmosphericRefractionDeg = 0.833f;

	/**
	 * Reads dimensions from StyleableAttrs by index, with 0 for each attribute that is absent,
	 * then creates every paint with its fixed color, style and width.
	 */
	public SunInfoCircleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		float dialRingWidth = 0.0f, tickWidth = 0.0f, sunArcWidth = 0.0f, sunriseLineWidth = 0.0f, sunsetLineWidth = 0.0f, sunPathWidth = 0.0f, dayArcWidth = 0.0f, nightArcWidth = 0.0f;
		
		// We parse the custom attributes up here
		final TypedArray taCircleDial = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.SunInfoCircleView, 0, 0);
		try {
			dialRingWidth = taCircleDial.getDimension(1, 0.0f);
			tickWidth = taCircleDial.getDimension(5, 0.0f);
			sunArcWidth = taCircleDial.getDimension(2, 0.0f);
			sunriseLineWidth = taCircleDial.getDimension(3, 0.0f);
			sunsetLineWidth = taCircleDial.getDimension(4, 0.0f);
			sunPathWidth = taCircleDial.getDimension(8, 0.0f);
			dayArcWidth = taCircleDial.getDimension(7, 0.0f);
			nightArcWidth = taCircleDial.getDimension(6, 0.0f);
			centerDotRadius = taCircleDial.getDimension(0, 0.0f);
			baseTextSize = taCircleDial.getDimension(9, 0.0f);
		} finally {
			taCircleDial.recycle();
		}
		
		// Configure all the paints
		dialRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialRingPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme()) );
		dialRingPaint.setStyle(Paint.Style.STROKE);
		dialRingPaint.setStrokeWidth(dialRingWidth);

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme()) );
		tickPaint.setStrokeWidth(tickWidth);

		sunArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunArcPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme()) );
		sunArcPaint.setStrokeWidth(sunArcWidth);

		// A single dash pattern, 10 px on and 10 px off, shared by the sunrise and sunset bearing
		// lines.
		DashPathEffect lineDash = new DashPathEffect(new float[]{10, 10}, 0);
		
		sunriseLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunriseLinePaint.setColor( ResourcesCompat.getColor(getResources(), R.color.sunrise, getContext().getTheme()) );
		sunriseLinePaint.setStyle(Paint.Style.STROKE);
		sunriseLinePaint.setStrokeWidth(sunriseLineWidth);
		sunriseLinePaint.setPathEffect(lineDash);

		sunsetLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunsetLinePaint.setColor( ResourcesCompat.getColor(getResources(), R.color.sunset, getContext().getTheme()) );
		sunsetLinePaint.setStyle(Paint.Style.STROKE);
		sunsetLinePaint.setStrokeWidth(sunsetLineWidth);
		sunsetLinePaint.setPathEffect(lineDash);

		sunPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunPathPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme()) );
		sunPathPaint.setStyle(Paint.Style.STROKE);
		sunPathPaint.setStrokeCap(Paint.Cap.ROUND);
		sunPathPaint.setStrokeWidth(sunPathWidth);

		dayArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayArcPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme()) );
		dayArcPaint.setStyle(Paint.Style.STROKE);
		dayArcPaint.setStrokeWidth(dayArcWidth);

		nightArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		nightArcPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.black_overlay, getContext().getTheme()) );
		nightArcPaint.setStyle(Paint.Style.STROKE);
		nightArcPaint.setStrokeWidth(nightArcWidth);
		
		centerDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerDotPaint.setColor(Color.BLACK);
		centerDotPaint.setStyle(Paint.Style.FILL);

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(baseTextSize);

		sunHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sunHaloPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme()));
		sunHaloPaint.setStyle(Paint.Style.FILL);

		dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dialPaint.setColor(0x55ffffff);
		dialPaint.setStyle(Paint.Style.STROKE);
		// dialRadius is still 0 here, so this call sets nothing; onSizeChanged sets the real band
		// width.
		updateDialStroke();

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		tmpPath = new Path();
	}

	/**
	 * Anchor for compass letters and azimuth text: 1.08 × dialRadius, the middle of the outer
	 * band.
	 */
	private PointF pointAtAngle(float angle) {
		return polarToScreen(1.08f * dialRadius, angle);
	}
	
	/**
	 * Subtracting 90 puts 0° at the top, and because screen y grows downward the angles run
	 * clockwise. Example: deg 90 with rotation 0 gives an angle of 0 rad, which is (cx + radius,
	 * cy), the right side.
	 */
	private PointF polarToScreen(float radius, float deg) {
		final double angle = (float) (((deg + rotationDeg) % 360 - 90.0) * (Math.PI / 180.0)); // deg2rad
		return new PointF(
			(getWidth() / 2.0f)  + radius * (float) Math.cos(angle),
			(getHeight() / 2.0f) + radius * (float) Math.sin(angle)
		);
	}

	/**
	 * Returns null and draws nothing when the elevation is below the cutoff; otherwise draws from
	 * the view center and returns the end point.
	 */
	private PointF drawRadialLine(Canvas canvas, float degAngle, float degRadius, Paint pen) {
		tempPoint = visiblePoint(degAngle, degRadius);
		if (tempPoint != null) {
			canvas.drawLine(getWidth() / 2.0f, getHeight() / 2.0f, tempPoint.x, tempPoint.y, pen);
		}
		return tempPoint;
	}

	private PointF drawSkyPointLine(Canvas canvas, SkyPoint sky, Paint pen) {
		return drawRadialLine(canvas, (float)sky.getAzimuth(), (float)sky.getElevation(), pen);
	}

    private PointF toScreenPoint(SkyPoint sky) {
		return visiblePoint((float) sky.getAzimuth(), (float) sky.getElevation());
	}

	/**
	 * Multiples of 90 get the cardinal letters from resources; any other angle is printed as its
	 * number, e.g. 30 gives "30".
	 */
	private String compassLabel(int deg) {
		switch (deg) {
			case   0: case 360: return getResources().getString(R.string.compa_north_letter);
			case  90: return getResources().getString(R.string.compa_east_letter);
			case 180: return getResources().getString(R.string.compa_south_letter);
			case 270: return getResources().getString(R.string.compa_west_letter);
		}
		return "" + deg;
	}

	/**
	 * The band is 0.16 × dialRadius wide and centered on the 1.08 circle, so it spans 1.0 to 1.16
	 * × dialRadius. Example: radius 240 gives a stroke of 38.4.
	 */
	private void updateDialStroke() {
		if (dialPaint != null && dialRadius > 0) {
			dialPaint.setStrokeWidth(2f * 0.08000004f * dialRadius);
		}
	}

	/**
	 * Every position here depends on rotationDeg, so the bitmap must be rebuilt whenever rotation
	 * changes; recording lastRotationDeg lets onDraw detect that.
	 */
	private void buildDialBitmap(int w, int h) {
		if (dialBitmap != null) {
			dialBitmap.recycle();
		}
		dialBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dialBitmap);
		
		// Outer band
		canvas.drawCircle(w/2.0f, h/2.0f, 1.08f * dialRadius, dialPaint);

		// Ticks
		labelPaint.setColor(Color.BLACK);
		// A tick every 10° from the ring out to 1.04 × radius, and a label every 30°, bold at 0,
		// 90, 180 and 270.
		for (int i=0; i<360; i+=10) {
			tempPoint = polarToScreen(dialRadius, i);
			PointF p1 = polarToScreen(1.04f * dialRadius, i);
			canvas.drawLine(tempPoint.x, tempPoint.y, p1.x, p1.y, tickPaint);

			if (i % 30 == 0) {
				tempPoint = pointAtAngle(i);
				labelPaint.setFakeBoldText((i % 90) == 0);
				drawCenteredText(canvas, labelPaint, compassLabel(i), tempPoint.x, tempPoint.y);
			}
		}

		canvas.drawCircle(w/2.0f, h/2.0f, dialRadius, dialRingPaint);
		lastRotationDeg = rotationDeg;
	}

	/**
	 * Walks the points from the sunrise index forward, wrapping modulo 1440, and joins every
	 * visible point into one path; points below the cutoff are skipped without breaking the line.
	 * The walk stops at the sunset index after including it. Example: sunrise 400 and sunset 1000
	 * visit entries 400 to 1000. With no sunset the loop runs 1441 times, so the last point joins
	 * back to the first.
	 */
	private void drawSunPath(Canvas canvas, SunPath path, Paint pen) {
		if (path.getPoints().size() != 1440) {
			throw new IllegalArgumentException("drawSunPath needs a list of 1440 points, but its size is " + path.getPoints().size());
		}

		tmpPath.reset();

		// With no sunrise index the walk starts at entry 0.
		int i0 = path.getSunriseIndex() == null ? 0 : path.getSunriseIndex();
		
		for (int i=i0; i<i0+1441; i++) { // +1 to join the path if the last is different to the first (non continuous arcs)
			tempPoint = toScreenPoint(path.getPoints().get(i%1440));
			if (tempPoint != null) {
				if (tmpPath.isEmpty()) {
					tmpPath.moveTo(tempPoint.x, tempPoint.y);
				} else {
					tmpPath.lineTo(tempPoint.x, tempPoint.y);
				}
			}

			if (path.getSunsetIndex() != null && (i%1440) == path.getSunsetIndex()) {
				break;
			}
		}
		canvas.drawPath(tmpPath, pen);
	}

	/**
	 * Linear map: 90° gives 0, 0° gives about 0.991 × dialRadius, and -0.833° gives exactly
	 * dialRadius.
	 */
	private float radiusForElevation(float degElevation ) {
		return dialRadius * (90 - degElevation) / 90.833f;
	}

	private PointF visiblePoint(float degAngle, float degElevation) {
		return degElevation >= -atmosphericRefractionDeg ?
			polarToScreen(radiusForElevation(degElevation), degAngle) : null;
	}

	/**
	 * With no sunData the existing sky bitmap is left as it is. The sun path is drawn last so it
	 * sits above the arcs and the bearing lines.
	 */
	private void buildSkyBitmap(int w, int h) {
		if (sunData != null) {
			if (skyBitmap != null) {
				skyBitmap.recycle();
			}
			skyBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(skyBitmap);

			drawSunPath(canvas, sunData.getDayArcPath(), dayArcPaint);
			drawSunPath(canvas, sunData.getNightArcPath(), nightArcPaint);

			SunPath path = sunData.getSunPath();
			if (path.getSunriseIndex() != null) {
				drawSkyPointLine( canvas, path.getPoints().get(path.getSunriseIndex()), sunriseLinePaint );
			}
			if (path.getSunsetIndex() != null) {
				drawSkyPointLine( canvas, path.getPoints().get(path.getSunsetIndex()), sunsetLinePaint );
			}

			drawSunPath(canvas, path, sunPathPaint);
		}
	}

	// Binary search for the largest label text size that fits into maxWidth
	private void fitTextSize(float maxWidth) {
		final Paint measurer = new Paint();
		
		if (maxWidth <= 0) {
			return;
		} else {
			float max = baseTextSize;
			float min = 2;
			measurer.set(labelPaint);

			// Bisects between 2 and baseTextSize until the gap is 0.5 or less, keeping as min the
			// largest size tried at which "333°" is narrower than maxWidth. A baseTextSize of 2.5
			// or less skips the loop and sets the size to 2.
			while (max - min > 0.5f) {
				final float mid = 0.5f * (min + max);
				measurer.setTextSize(mid);
				if (measurer.measureText("333°") >= maxWidth) {
					max = mid;
				} else {
					min = mid;
				}
			}
			labelPaint.setTextSize(min);
		}
	}

	/**
	 * Centers the glyphs' measured bounds, not the advance width, on (cx, cy) by shifting the
	 * baseline by the bounds' center.
	 */
	public void drawCenteredText(final Canvas canvas, final Paint paint, final String text, final float cx, final float cy) {
		paint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
	}

	public SunData getData() {
		return sunData;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Reattached at the same size, onSizeChanged is not called, so the bitmaps released on
		// detach are rebuilt here. Before the first layout the size is 0 and nothing is built.
		if (dialBitmap == null) {
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
	}

	/**
	 * All three bitmaps are nulled after recycling, and onAttachedToWindow uses the null
	 * dialBitmap to trigger a rebuild.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Release the bitmaps
		if (dialBitmap != null) {
			dialBitmap.recycle();
			dialBitmap = null;
		}
		if (skyBitmap != null) {
			skyBitmap.recycle();
			skyBitmap = null;
		}
		
		if (sunIconBitmap != null) {
			sunIconBitmap.recycle();
			sunIconBitmap = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Draw nothing if data is not ready yet
		if (dialRadius > 0 && sunData != null) {

			if (tiltDeg != 0.0f) {
				// Squash factor around the view center: a tilt of 30 gives 1 - 30/90 ≈ 0.667 of
				// the height, applied to everything drawn after it.
				final float ky = 1.0f - (tiltDeg / 90.0f);
				canvas.scale(1.0f, ky, getWidth() / 2.0f, getHeight() / 2.0f);
			}

			// Build the dial and sky bitmaps if the rotation changed
			if (lastRotationDeg != rotationDeg) {
				buildDialBitmap( getWidth(), getHeight() );
				buildSkyBitmap( getWidth(), getHeight() );
			}
			canvas.drawBitmap(dialBitmap, 0, 0, bitmapPaint);

			// Build the sky bitmap if the data changed
			if (lastDataVersion == null || sunData.getVersion().differsFrom(lastDataVersion) || skyBitmap == null) {
				buildSkyBitmap( getWidth(), getHeight() );
			}

			// Draw sky
			canvas.drawBitmap(skyBitmap, 0, 0, bitmapPaint);

			// Draw sun line
			SkyPoint sunSky = sunData.getCurrentPosition();
			// Uses the same cutoff as visiblePoint, so a point reached past this check is
			// non-null.
			if (sunSky.getElevation() >= -atmosphericRefractionDeg) {
				tempPoint = drawSkyPointLine(canvas, sunSky, sunArcPaint);
				if (tempPoint != null) {
					// Draw sun icon
					canvas.drawBitmap(sunIconBitmap, tempPoint.x - sunIconBitmap.getWidth() / 2.0f, tempPoint.y - sunIconBitmap.getHeight() / 2.0f, bitmapPaint);
					
					// Elevation info
					if (drawElevationText) {
						float haloRadius = labelPaint.getTextSize();
						// The halo radius equals the text size, and the label center sits 1.25
						// halos plus half the icon away from the sun so the halo clears the icon.
						float dist = haloRadius * 1.25f + sunIconBitmap.getWidth() / 2.0f;

						// A sun at 45° or below lies toward the ring, so the label moves inward
						// toward the center; a higher sun gets its label outward.
						if (sunSky.getElevation() <= 45) {
							dist *= -1.0f;
						}

						tempPoint = polarToScreen(dist + radiusForElevation((float)sunSky.getElevation()), (float)sunSky.getAzimuth());
						canvas.drawCircle(tempPoint.x, tempPoint.y, haloRadius, sunHaloPaint);
						labelPaint.setColor(Color.WHITE);
						labelPaint.setFakeBoldText(true);
						drawCenteredText(canvas, labelPaint, (int)sunSky.getElevation() + "°", tempPoint.x, tempPoint.y);
					}
					
					// Azimuth info
					if (drawAzimuthText) {
						// Written on the outer band at the sun's azimuth, in the sun color, over
						// the dial's own labels.
						tempPoint = pointAtAngle((float)sunSky.getAzimuth());
						labelPaint.setColor( ResourcesCompat.getColor(getResources(), R.color.sun, getContext().getTheme()) );
						labelPaint.setFakeBoldText(true);
						drawCenteredText(canvas, labelPaint, (int)sunSky.getAzimuth() + "°", tempPoint.x, tempPoint.y);
					}
				}
			}

			canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, centerDotRadius, centerDotPaint);
			
			// Recorded after drawing so the next frame with the same data skips the sky rebuild.
			lastDataVersion = sunData.getVersion();
		}
	}
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes are ignored. Example: 600×800 gives dialRadius 240, a band of 38.4 and labels
		// fitted to 28.8 px; an arc stroke of 3.5 truncates to 3 and gives an 18 px icon.
		if (w != 0 && h != 0) {
			dialRadius = (int) (0.4 * Math.min(w, h));
			updateDialStroke();
			
			// Scale sun icon depending on the unit size
			final int sunIconUnit = (int) sunArcPaint.getStrokeWidth();
			sunIconBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.ic_sun),
				sunIconUnit * 6, sunIconUnit * 6, false
			);
			fitTextSize(dialPaint.getStrokeWidth() * 0.75f);

			buildDialBitmap(w, h);
			buildSkyBitmap(w, h);
		}
	}
	
	/**
	 * Stores only; the sky bitmap is rebuilt on the next onDraw once the version differs.
	 */
	public void setData(SunData newSunData) {
		sunData = newSunData;
	}

	public void setDrawCurrentAzimuthInfoText(boolean newDrawAzimuthText) {
		drawAzimuthText = newDrawAzimuthText;
	}

	public void setDrawCurrentElevationInfoText(boolean newDrawElevationText) {
		drawElevationText = newDrawElevationText;
	}

	/**
	 * Stores only; the next onDraw sees it differ from lastRotationDeg and rebuilds both bitmaps.
	 */
	public void setRotationDeg(float newRotationDeg) {
		rotationDeg = newRotationDeg;
	}

	public void setTiltDeg(float newTiltDeg) {
		tiltDeg = newTiltDeg;
	}
}
