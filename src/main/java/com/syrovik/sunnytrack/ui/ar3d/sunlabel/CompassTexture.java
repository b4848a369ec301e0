/*
 * Draws compass ring labels as textures: numbers every 10 degrees, letters at 0, 90, 180 and 270,
 * and four intercardinal letters at 45, 135, 225 and 315. loadTextures creates the 40 texture
 * names once and renders a bitmap into each, and drawContent then draws each one at its direction
 * with drawSegment, using the same slot layout.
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

import androidx.core.content.ContextCompat;

import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.model.Vector3;
import com.syrovik.sunnytrack.util.CoordinateConverter;
import com.syrovik.sunnytrack.util.ViewUtils;

import java.util.Locale;

public class CompassTexture extends TextureLayer {

    private final Context context;
    /**
     * Slot i (0 to 35) holds the label for i * 10 degrees, and slots 36 to 39 hold 45, 135, 225
     * and 315.
     */
    private final int[] textureIds = new int[40];

    private final int textureSize;
    private final int textHeight;

    private final Paint gridPaint;

    public CompassTexture(SunLabelRenderer renderer, Context context) {
        super(renderer);
        this.context = context;

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.argb(140, 255, 255, 255));
        gridPaint.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.ar3d_grid_thin_line_width));
        gridPaint.setStyle(Paint.Style.STROKE);

        // Sized from the label "888°" with padding as max(width + textHeight, 3 * textHeight) + 1,
        // then rounded up to a power of two. A 100 by 40 box gives 141, so the texture is 256.
        RectF bounds = ViewUtils.getTextBounds(0f, 0f, "888°", renderer.textPaint, context.getResources().getDimensionPixelSize(R.dimen.ar3d_time_text_box_padding));
        textHeight = (int)bounds.height();
        int textureSize = (int)Math.max(bounds.width() + textHeight, textHeight * 3) + 1;
        this.textureSize = nextPowerOfTwo(textureSize);
    }

    /**
     * Renders one label and fully uploads it. A zero texture name throws, so the names must be
     * generated first.
     */
    private void drawLabel(int textureId, int degrees, String text) {
        if (textureId != 0) {
            Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Multiples of 45 get the bright paint and a circle, and all other labels get the dim
            // paint.
            Paint currentTextPaint = degrees % 45 == 0 ? renderer.textPaint : renderer.dimTextPaint;
            float centerY = bitmap.getHeight() / 2f + textHeight;
            if (degrees % 45 == 0) {
                canvas.drawCircle(bitmap.getWidth() / 2f, centerY, textHeight / 1.5f, gridPaint);
            }
            // Ascent is negative, so this puts the glyphs' vertical middle on centerY, one text
            // height below the bitmap center.
            float baseline = centerY - (currentTextPaint.descent() + currentTextPaint.ascent()) / 2;

            // The paint is the renderer's shared one, so north's red must be reset to white after
            // drawing, or later labels using it would turn red.
            if (degrees == 0) {
                currentTextPaint.setColor(ContextCompat.getColor(context, R.color.compass_north_red));
            }
            canvas.drawText(text, bitmap.getWidth() / 2f, baseline, currentTextPaint);
            if (degrees == 0) {
                currentTextPaint.setColor(Color.WHITE);
            }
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
        // The second position is one degree lower. i / 10 gives slots 0 to 35 in the same order
        // that loadTextures fills them.
        for (int i = 0; i < 360; i += 10) {
            Vector3 labelVector = CoordinateConverter.toVector(i, 0d);
            Vector3 nextLabelVector = CoordinateConverter.toVector(i - 1d, 0d);
            drawSegment(labelVector, nextLabelVector, textureIds[i / 10]);
        }
        drawSegment(CoordinateConverter.toVector(45d, 0d), CoordinateConverter.toVector(44d, 0d), textureIds[36]);
        drawSegment(CoordinateConverter.toVector(135d, 0d), CoordinateConverter.toVector(134d, 0d), textureIds[37]);
        drawSegment(CoordinateConverter.toVector(225d, 0d), CoordinateConverter.toVector(224d, 0d), textureIds[38]);
        drawSegment(CoordinateConverter.toVector(315d, 0d), CoordinateConverter.toVector(314d, 0d), textureIds[39]);
    }

    @Override
    void loadTextures() {
        // Names are generated only once, and later calls (one per updateVertices) re-render into
        // the same names.
        if (textureIds[0] == 0) {
            GLES20.glGenTextures(textureIds.length, textureIds, 0);
        }

        Resources res = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();

        // No pre-scaling
        options.inScaled = false;
        options.inMutable = true;
        int currentDegrees = 0;
        // currentDegrees steps by 10 along with i over slots 0 to 35. Cardinal angles show a
        // letter and all others a number.
        for (int i = 0; i < textureIds.length - 4; i++) {
            String degreeLabel;
            if (currentDegrees == 0) {
                degreeLabel = res.getString(R.string.compa_north_letter);
            } else if (currentDegrees == 90) {
                degreeLabel = res.getString(R.string.compa_east_letter);
            } else if (currentDegrees == 180) {
                degreeLabel = res.getString(R.string.compa_south_letter);
            } else if (currentDegrees == 270) {
                degreeLabel = res.getString(R.string.compa_west_letter);
            } else {
                degreeLabel = String.format(Locale.getDefault(), "%d°", currentDegrees);
            }
            drawLabel(
                    textureIds[i],
                    currentDegrees,
                    degreeLabel
            );
            currentDegrees += 10;
            currentDegrees %= 360;
        }
        // Passing multiples of 45 gives the intercardinal letters the bright style.
        drawLabel(textureIds[textureIds.length - 4], 45, res.getString(R.string.compa_northeast_letter));
        drawLabel(textureIds[textureIds.length - 3], 135, res.getString(R.string.compa_southeast_letter));
        drawLabel(textureIds[textureIds.length - 2], 225, res.getString(R.string.compa_southwest_letter));
        drawLabel(textureIds[textureIds.length - 1], 315, res.getString(R.string.compa_northwest_letter));
    }
}
