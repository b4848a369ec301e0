/*
 * Draws time markers along the sun's path, each as a textured quad showing a point with a time
 * label above it. Hour markers use 48 textures rendered on every loadTextures, 24 labelled and 24
 * as small ticks. Sunrise, sunset and cursor markers use a few textures that are re-rendered
 * whenever setMarkers supplies new lists. loadTextures must allocate all of these with full
 * uploads before renderMarkers writes into them with partial uploads of the same size. drawContent
 * picks each marker's texture from its minute and flags and draws the cursor last.
 */
package com.syrovik.sunnytrack.ui.ar3d.sunlabel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.ar3d.gl.shapes.CelestialPath.PathMarker;
import com.syrovik.sunnytrack.util.TimeFormatter;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SunPathTexture extends TextureLayer {

    private static final String TAG = SunPathTexture.class.getSimpleName();

    private final TimeFormatter formatter = TimeFormatter.getInstance();

    private final Paint textPaint;
    private final Paint smallTextPaint;
    private final Paint backgroundPaint;
    private final Paint sunFillPaint;
    private final Paint pathPaint;
    private final Paint sunStrokePaint;

    private final float sunRadius;
    private final float halfLineWidth;
    private final Bitmap sunBitmap;
    private final int textureSize;

    /**
     * The three marker groups. setMarkers replaces them and never leaves them null.
     */
    private List<PathMarker> primaryMarkers = new ArrayList<>();
    private List<PathMarker> secondaryMarkers = new ArrayList<>();
    private List<PathMarker> tertiaryMarkers = new ArrayList<>();

    private final float smallLabelOffset;
    private final float largeLabelOffset;
    private final float boxPadding;

    /**
     * Index h holds the marker for minute h * 60, so hour markers need minutes from 0 to 1439.
     */
    private final int[] hourLabelTextures = new int[24];
    private final int[] hourTickTextures = new int[24];

    /**
     * primaryTextures holds rise at 0, cursor at 1 and set at 2. secondaryTextures and
     * tertiaryTextures hold rise at 0 and set at 1.
     */
    private final int[] primaryTextures = new int[3];
    private final int[] secondaryTextures = new int[2];
    private final int[] tertiaryTextures = new int[2];

    public SunPathTexture(SunLabelRenderer renderer, Context context) {
        super(renderer);
        textPaint = renderer.textPaint;
        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.ar3d_time_text_size_small));
        smallTextPaint.setColor(Color.argb(190, 255, 255, 255));
        smallTextPaint.setTypeface(textPaint.getTypeface());
        smallTextPaint.setTextAlign(Paint.Align.CENTER);

        sunStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunStrokePaint.setColor(ContextCompat.getColor(context, R.color.sun));
        sunStrokePaint.setStyle(Paint.Style.STROKE);
        sunStrokePaint.setStrokeWidth(6f);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.argb(90, 0, 0, 0));
        backgroundPaint.setStyle(Paint.Style.FILL);

        sunFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sunFillPaint.setColor(ContextCompat.getColor(context, R.color.sun));
        sunFillPaint.setStyle(Paint.Style.FILL);

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setColor(Color.argb(200, 255, 255, 255));
        pathPaint.setStyle(Paint.Style.FILL);

        Resources res = context.getResources();

        sunRadius = res.getDimensionPixelSize(R.dimen.ar3d_path_sun_line_width) / 1f;
        halfLineWidth = res.getDimensionPixelSize(R.dimen.ar3d_path_sun_jun_dec_line_width) / 2f;
        sunBitmap = BitmapFactory.decodeResource(res, R.drawable.one_sun_sunrise_center);

        // Label offsets scale with the sun bitmap: the small offset is 0.6 of its height, and the
        // large one is 1.75 times that, or 1.05 of its height.
        smallLabelOffset = sunBitmap.getHeight() * 0.6f;
        largeLabelOffset = smallLabelOffset * 1.75f;

        boxPadding = res.getDimensionPixelSize(R.dimen.ar3d_time_text_box_padding);

        // The texture must reach from the center up past the highest label, that is the large
        // offset plus 1.5 heights of a highlighted "88:88" box. The value is doubled because the
        // marker sits at the center, so an offset of 90 gives 180, rounded to 256.
        float offset = largeLabelOffset + measureTextBox(0, 0, "88:88", textPaint, true).height() * 1.5f;
        int textureSizeExact = (int)(offset * 2);

        Log.d(TAG, "Exact/Computed texture size: " + textureSizeExact);

        textureSize = nextPowerOfTwo(textureSizeExact);

        Log.d(TAG, "(Next) Power of 2 texture size to use: " + textureSize);
    }

    /**
     * Renders a square bitmap of the texture size to use for drawing a single marker.
     * The marker point is centered in the bitmap, its time label is drawn above it.
     *
     * @param minutes   The time position of the marker in minutes of the day.
     * @param filled    If true, the marker point will be a sun colored circle/bitmap, else a small white circle.
     * @param highlight If true, the marker will be highlighted (sun bitmap, border around the label), used for the cursor marker.
     * @return The bitmap
     */
    private Bitmap renderMarker(int minutes, boolean filled, boolean highlight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // No pre-scaling
        options.inScaled = false;

        options.inMutable = true;
        // A fresh bitmap is made on each call, and uploadMarker recycles it after uploading.
        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawMarker(canvas, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, minutes, filled, highlight);

        return bitmap;
    }

    /**
     * Draws the marker point at (x, y) and its time label above it, with the text from formatter
     * and the box from measureTextBox.
     */
    private void drawMarker(Canvas canvas, float x, float y, int minutes, boolean filled, boolean highlight) {
        // Draw Sun/Point
        if (highlight && filled) {
            canvas.drawBitmap(sunBitmap, x - sunBitmap.getWidth() / 2f, y - sunBitmap.getHeight() / 2f, sunFillPaint);
        } else {
            canvas.drawCircle(
                    x,
                    y,
                    filled ? sunRadius : halfLineWidth,
                    filled ? sunFillPaint : pathPaint
            );
        }

        String label = formatter.formatMinutes(minutes);
        Paint usePaint = filled ? textPaint : smallTextPaint;
        // Highlighted labels sit higher because their box padding is three times larger.
        float verticalOffset = highlight ? largeLabelOffset : smallLabelOffset;

        float baseline = y - verticalOffset;
        // The box is measured at the same baseline as the text, so it encloses the text.
        RectF bounds = measureTextBox(x, baseline, label, usePaint, highlight);

        // Draw text background
        canvas.drawRoundRect(bounds, 10f, 10f, backgroundPaint);

        // The highlight border is drawn over the background fill and before the text.
        if (highlight)
            canvas.drawRoundRect(bounds, 10f, 10f, sunStrokePaint);

        canvas.drawText(label, x, baseline, usePaint);
    }

    private void drawEntry(PathMarker marker, int textureId) {
        drawSegment(marker.from, marker.to, textureId);
    }

    /**
     * Highlighted labels use three times the normal padding, which matches the box size used for
     * textureSize.
     */
    private RectF measureTextBox(float x, float y, String minuteLabel, Paint paint, boolean highlight) {
        return ViewUtils.getTextBounds(x, y, minuteLabel, paint, highlight ? boxPadding * 3 : boxPadding);
    }

    /**
     * With fullUpload false, the upload writes into storage that an earlier full upload of
     * this same texture must already have allocated at this size.
     */
    private void uploadMarker(int textureId, boolean fullUpload, int minuteInDay, boolean filled, boolean drawCursor) {
        // Throws when the name is zero, which is the case until loadTextures generates names.
        if (textureId != 0) {
            Bitmap bitmap = renderMarker(minuteInDay, filled, drawCursor);
            uploadBitmap(bitmap, textureId, fullUpload);
            bitmap.recycle();
        }
        if (textureId == 0)
            throw new RuntimeException("Error loading texture.");
    }

    /**
     * Re-renders only the groups whose flags are set, always with partial uploads, so loadTextures
     * must have allocated these textures. Each slot holds one marker, so when a list contains
     * several rises or sets, the last one in the list wins.
     */
    private void renderMarkers(boolean preRenderPrimary, boolean preRenderSecondary, boolean preRenderTertiary) {
        for (PathMarker marker : primaryMarkers) {
            // If preRenderPrimary is set, a cursor marker that is also a rise or set is rendered
            // into that slot as well, because the loop goes on past the cursor upload.
            if (marker.cursor) {
                uploadMarker(primaryTextures[1], false, marker.minute, true, true);
                // Leaving the primary loop here still renders the secondary and tertiary markers
                // that their flags ask for.
                if (!preRenderPrimary)
                    break;
            }

            if (preRenderPrimary) {
                if (marker.rise) {
                    uploadMarker(primaryTextures[0], false, marker.minute, true, false);
                }

                if (marker.set) {
                    uploadMarker(primaryTextures[2], false, marker.minute, true, false);
                }
            }
        }

        if (preRenderSecondary) {
            for (PathMarker marker : secondaryMarkers) {
                if (marker.rise) {
                    uploadMarker(secondaryTextures[0], false, marker.minute, false, false);
                }

                if (marker.set) {
                    uploadMarker(secondaryTextures[1], false, marker.minute, false, false);
                }
            }
        }

        if (preRenderTertiary) {
            for (PathMarker marker : tertiaryMarkers) {
                if (marker.rise) {
                    uploadMarker(tertiaryTextures[0], false, marker.minute, false, false);
                }

                if (marker.set) {
                    uploadMarker(tertiaryTextures[1], false, marker.minute, false, false);
                }
            }
        }
    }

    @Override
    int getSize() {
        return textureSize;
    }

    @Override
    void drawContent() {
        // Secondary and tertiary markers are drawn first and primaries after them, with the cursor
        // issued after all others.
        for (PathMarker marker : secondaryMarkers) {
            int textureId;
            // Whole hours take the tick texture at minute / 60 (780 gives slot 13) before rise and
            // set are checked. Markers that are none of these are skipped.
            if (marker.minute % 60 == 0) {
                textureId = hourTickTextures[marker.minute / 60];
            } else if (marker.rise) {
                textureId = secondaryTextures[0];
            } else if (marker.set) {
                textureId = secondaryTextures[1];
            } else {
                continue;
            }
            drawEntry(marker, textureId);
        }
        for (PathMarker marker : tertiaryMarkers) {
            int textureId;
            if (marker.minute % 60 == 0) {
                textureId = hourTickTextures[marker.minute / 60];
            } else if (marker.rise) {
                textureId = tertiaryTextures[0];
            } else if (marker.set) {
                textureId = tertiaryTextures[1];
            } else {
                continue;
            }
            drawEntry(marker, textureId);
        }

        PathMarker cursorMarker = null;
        // A cursor is held back even at a whole hour. If several markers are flagged as cursor,
        // only the last one is drawn.
        for (PathMarker marker : primaryMarkers) {
            if (marker.cursor) {
                cursorMarker = marker;
                continue;
            }
            int textureId;
            if (marker.minute % 60 == 0) {

                // Primary hour markers use the labelled hour textures instead of the ticks.
                textureId = hourLabelTextures[marker.minute / 60];
            } else if (marker.rise) {
                textureId = primaryTextures[0];
            } else if (marker.set) {
                textureId = primaryTextures[2];
            } else {
                continue;
            }
            drawEntry(marker, textureId);
        }
        if (cursorMarker != null) {
            drawEntry(cursorMarker, primaryTextures[1]);
        }
    }

    @Override
    public void loadTextures() {
        // Names are generated once per array, and later calls re-render into the same names.
        if (hourLabelTextures[0] == 0) {
            GLES20.glGenTextures(hourLabelTextures.length, hourLabelTextures, 0);
        }

        if (hourTickTextures[0] == 0) {
            GLES20.glGenTextures(hourTickTextures.length, hourTickTextures, 0);
        }

        // Hour markers are fully uploaded for minutes 0, 60 up to 1380, the labelled ones filled
        // and the ticks unfilled.
        for (int i = 0; i < 24; i++) {
            uploadMarker(hourLabelTextures[i], true, i * 60, true, false);
            uploadMarker(hourTickTextures[i], true, i * 60, false, false);
        }

        if (primaryTextures[0] == 0) {
            GLES20.glGenTextures(primaryTextures.length, primaryTextures, 0);
        }

        if (secondaryTextures[0] == 0) {
            GLES20.glGenTextures(secondaryTextures.length, secondaryTextures, 0);
        }

        if (tertiaryTextures[0] == 0) {
            GLES20.glGenTextures(tertiaryTextures.length, tertiaryTextures, 0);
        }

        // These full uploads of a minute-0 placeholder allocate storage at textureSize, so the
        // partial uploads in renderMarkers fit. renderMarkers then fills all three groups from the
        // current lists.
        for (int i : primaryTextures) {
            uploadMarker(i, true, 0, true, true);
        }

        for (int i : secondaryTextures) {
            uploadMarker(i, true, 0, false, false);
        }

        for (int i : tertiaryTextures) {
            uploadMarker(i, true, 0, false, false);
        }

        renderMarkers(true, true, true);
    }

    /**
     * Replaces the marker lists, treating null as empty, and re-renders only the groups whose flag
     * is set. Unflagged groups keep their last textures. The lists are kept as passed, and GL
     * calls follow, so this needs the GL context and an earlier loadTextures.
     */
    public void setMarkers(List<PathMarker> primaryMarkers,
                           List<PathMarker> secondaryMarkers,
                           List<PathMarker> tertiaryMarkers,
                           boolean preRenderPrimary,
                           boolean preRenderSecondary,
                           boolean preRenderTertiary) {
        this.primaryMarkers = primaryMarkers == null ? new ArrayList<>() : primaryMarkers;
        this.secondaryMarkers = secondaryMarkers == null ? new ArrayList<>() : secondaryMarkers;
        this.tertiaryMarkers = tertiaryMarkers == null ? new ArrayList<>() : tertiaryMarkers;

        renderMarkers(preRenderPrimary, preRenderSecondary, preRenderTertiary);
    }
}
