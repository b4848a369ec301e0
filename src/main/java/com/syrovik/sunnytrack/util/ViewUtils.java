/*
 * UI helpers: fade and fade-and-slide show/hide animations that change visibility at the right
 * edge of the animation, color and text-bounds math for drawing, display rotation, dark-mode
 * detection and application from preferences, theme color lookup and a store link.
 */
package com.syrovik.sunnytrack.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.syrovik.sunnytrack.R;

public class ViewUtils {
    /**
     * Hiding fades alpha to 0 and sets GONE only at the end so the fade stays visible; showing
     * sets VISIBLE at the start so the view fades in. A call matching the current visibility
     * returns early without starting any animation.
     */
    public static void fadeVisibility(boolean gone, final View view){
        ViewPropertyAnimator animator;
        AnimatorListenerAdapter listenerAdapter;

        if(gone){
            if (view.getVisibility() == View.GONE) return; // already GONE
            animator = view.animate().alpha(0.0f);
            listenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            };
        }
        else {
            if (view.getVisibility() == View.VISIBLE) return; // already VISIBLE
            animator = view.animate().alpha(1.0f);
            listenerAdapter = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            };
        }

        // A view has one ViewPropertyAnimator, so setListener replaces the listener of an earlier
        // call on the same view.
        animator.setListener(listenerAdapter);
    }

    public static void fadeSlideVisibility(boolean gone, final View view, boolean up){
        fadeSlideVisibilityWithListener(gone, view, up, null);
    }

    public static void fadeSlideVisibilityWithListener(boolean gone, final View view, boolean up, final AnimatorListenerAdapter listenerAdapter){
        ViewPropertyAnimator animator;
        AnimatorListenerAdapter listenerAdapterInternal;

        if(gone){
            if (view.getVisibility() == View.GONE) return; // already GONE
            // Hiding shifts the view by its own Y position, upward when up is true, so a view at
            // y=300 moves by -300 while fading out; showing brings translationY back to 0.
            animator = view.animate().translationY(up ? -view.getY() : view.getY()).alpha(0.0f);
            listenerAdapterInternal = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                    // The caller's listener runs after the view is already GONE.
                    if(listenerAdapter != null)
                        listenerAdapter.onAnimationEnd(animation);
                }
            };
        }
        else {
            if (view.getVisibility() == View.VISIBLE) return; // already VISIBLE
            animator = view.animate().translationY(0).alpha(1.0f);
            listenerAdapterInternal = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                    if(listenerAdapter != null)
                        listenerAdapter.onAnimationEnd(animation);
                }
            };
        }

        animator.setListener(listenerAdapterInternal);
    }

    /**
     * Splits an ARGB int into red, green, blue and alpha floats in 0..1; 0x80FF0000 gives {1, 0,
     * 0, about 0.502}.
     */
    public static float[] colorToFloats(int color){
        return new float[] {
            Color.red(color) / 255.f,
            Color.green(color) / 255.f,
            Color.blue(color) / 255.f,
            Color.alpha(color) / 255.f
        };
    }

    /**
     * Maps Surface rotation constants to degrees; ROTATION_0 and any other value give 0.
     */
    public static int getDisplayRotationDegrees(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()){
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * Gives the box text covers when drawn at x, y with this paint: x is moved to the text center
     * for LEFT or RIGHT alignment, height spans font top to bottom around baseline y, and inset
     * widens only the sides. Width 100 at x=10 with LEFT and inset 4 gives center 60, left 6,
     * right 114.
     */
    public static RectF getTextBounds(float x, float y, String text, Paint paint, float inset){
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float halfWidth = paint.measureText(text) / 2f;
        if(paint.getTextAlign() == Paint.Align.LEFT){
            x += halfWidth;
        }
        else if(paint.getTextAlign() == Paint.Align.RIGHT){
            x -= halfWidth;
        }
        halfWidth += inset;
        return new RectF(
                x - halfWidth,
                y + fontMetrics.top,
                x + halfWidth,
                y + fontMetrics.bottom
        );
    }

    public static boolean isDarkMode(Resources resources){
        // Reads the night bits of these resources' configuration, so it tells the mode in effect,
        // not the saved preference.
        return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void openPlayStore(Context context){
        final String PLAY_STORE_DETAILS_URI = "market://details?id=com.syrovik.sunnytrack";
        Uri uri = Uri.parse(PLAY_STORE_DETAILS_URI);
        Intent goToStore = new Intent(Intent.ACTION_VIEW, uri);
        // When no app handles market URIs, a toast replaces the crash.
        try {
            context.startActivity(goToStore);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.err_couldnt_launch_market, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads pref_design_dark_theme, falling back to the string resource default when unset; any
     * exception is printed and no mode is set.
     */
    public static void applyDarkThemeFromPrefs(Context context) {
        try {
            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
            String darkThemeSetting = prefs.getString(
                    "pref_design_dark_theme",
                    context.getString(R.string.pref_design_dark_theme_default)
            );
            applyNightMode(darkThemeSetting);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void applyNightMode(String nightModeValue) {
        try {
            // A null value throws inside the switch and is caught, leaving the night mode
            // unchanged; unknown values follow the system just as follow_system_settings does.
            switch (nightModeValue) {
                case "on":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "off":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "follow_system_settings":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int resolveThemeColor(int colorAttr, Context context, int defColor){
        TypedValue typedValue = new TypedValue();
        // References are resolved, so a non-zero resourceId means a color resource to load and
        // zero means data holds the color itself; defColor is used only when the theme lacks the
        // attribute.
        if(context.getTheme().resolveAttribute(colorAttr, typedValue, true)){
            int resId = typedValue.resourceId;
            return resId == 0 ? typedValue.data : androidx.core.content.ContextCompat.getColor(context, resId);
        }
        return defColor;
    }
}
