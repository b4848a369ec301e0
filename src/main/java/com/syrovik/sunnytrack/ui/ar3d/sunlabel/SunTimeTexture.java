/*
 * Draws the two solstice date labels, formatted as day and short month in the default locale and
 * upper-cased. The constructor builds both strings and sizes one shared square texture for them,
 * and loadTextures renders each string into its own texture. setTimes supplies the sun times for
 * both days. drawContent places each label at its day's solar noon point and draws nothing for a
 * day whose data is missing.
 */
package com.syrovik.sunnytrack.ui.ar3d.sunlabel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.Coordinate;
import com.syrovik.sunnytrack.model.SunTimes;
import com.syrovik.sunnytrack.util.CoordinateConverter;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the two solstice date labels, each placed at the solar noon point of its day path.
 */
public class SunTimeTexture extends TextureLayer {

    /**
     * Slot 0 holds the June 21 label and slot 1 the December 21 label.
     */
    private final int[] textureIds = new int[2];

    private final int textureSize;
    private final int textHeight;

    private SunTimes june21Times;
    private SunTimes december21Times;
    private final String startDateText;
    private final String endDateText;

    public SunTimeTexture(SunLabelRenderer renderer, Context context) {
        super(renderer);
        SimpleDateFormat format = new SimpleDateFormat ("dd. MMM", Locale.getDefault());
        // Only the month and day are set, and the current year does not appear in the format.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, Calendar.JUNE);
        calendar.set(Calendar.DAY_OF_MONTH, 21);
        startDateText = format.format(calendar.getTime()).toUpperCase();
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 21);
        endDateText = format.format(calendar.getTime()).toUpperCase();

        RectF startBounds = ViewUtils.getTextBounds(0f, 0f, startDateText, renderer.dimTextPaint, context.getResources().getDimensionPixelSize(R.dimen.ar3d_time_text_box_padding));
        RectF endBounds = ViewUtils.getTextBounds(0f, 0f, endDateText, renderer.dimTextPaint, context.getResources().getDimensionPixelSize(R.dimen.ar3d_time_text_box_padding));

        // The text height is taken from the June label alone and used for both labels.
        textHeight = (int)startBounds.height();

        // The side is max(both widths + textHeight, 3 * textHeight) + 1, then rounded up to a
        // power of two, so the wider label fits. Widths of 150 and 170 at height 40 give 211, so
        // the texture is 256.
        int textureSize = (int)Math.max(
                Math.max(
                        startBounds.width() + textHeight,
                        endBounds.width() + textHeight
                ),
                textHeight * 3
        ) + 1;
        this.textureSize = nextPowerOfTwo(textureSize);
    }

    private void drawTime(SunTimes times, int textureId) {
        // Nothing is drawn for this label when the times, the solar noon index or the point list
        // is missing.
        if (times != null) {
            Integer solarNoon = times.getSolarNoon();
            List<Coordinate> coordinates = times.getPoints();
            if (solarNoon != null && coordinates != null) {
                // The next minute's point is passed as the second position, with the index
                // wrapping at 1440, so noon at 1439 pairs with 0. solarNoon must be a valid index
                // into the list.
                Coordinate entry = coordinates.get(solarNoon);
                Coordinate nextEntry = coordinates.get((solarNoon + 1) % 1440);

                drawSegment(
                        CoordinateConverter.toVector(entry),
                        CoordinateConverter.toVector(nextEntry),
                        textureId
                );
            }
        }
    }

    /**
     * Renders one date string, centered horizontally and one text height below the middle, and
     * fully uploads it. A zero texture name throws.
     */
    private void drawDateLabel(int textureId, boolean start) {
        if (textureId != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // No pre-scaling
            options.inScaled = false;
            options.inMutable = true;
            Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float baseline = ((bitmap.getHeight() / 2f + textHeight) - (renderer.dimTextPaint.descent() + renderer.dimTextPaint.ascent()) / 2);
            canvas.drawText(start ? startDateText : endDateText, bitmap.getWidth() / 2f, baseline, renderer.dimTextPaint);
            uploadBitmap(bitmap, textureId, true);
            bitmap.recycle();
        }
        if (textureId == 0)
            throw new RuntimeException("Error loading texture.");
    }

    @Override
    int getSize() {
        return textureSize;
    }

    @Override
    void drawContent() {
        drawTime(june21Times, textureIds[0]);
        drawTime(december21Times, textureIds[1]);
    }

    @Override
    void loadTextures() {
        // Names are generated once, and each later loadTextures re-renders the same two names.
        if (textureIds[0] == 0) {
            GLES20.glGenTextures(textureIds.length, textureIds, 0);
        }

        drawDateLabel(textureIds[0], true);
        drawDateLabel(textureIds[1], false);
    }

    /**
     * Only stores the times, which take effect on the next drawContent. A null value hides that
     * label.
     */
    public void setTimes(SunTimes june21Times, SunTimes december21Times) {
        this.june21Times = june21Times;
        this.december21Times = december21Times;
    }
}
