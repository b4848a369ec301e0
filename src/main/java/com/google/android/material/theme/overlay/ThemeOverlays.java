/*
 * Wraps a view's context so that a materialThemeOverlay, named in the view's attributes or default
 * style, takes effect, and then reapplies the view's own theme attribute on top. wrap resolves the
 * overlay first through resolveStyleResId, then reads the view theme through resolveThemeResId.
 * Each helper reads one attribute set into a TypedArray and recycles it before returning.
 */
package com.google.android.material.theme.overlay;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

public class ThemeOverlays {
    /**
     * Order matters: resolveThemeResId reads index 0 (the platform theme attribute) first and
     * falls back to index 1.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] wrapperAttrs = {R.attr.materialThemeOverlay};

    public static Context wrap(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int themeOverlayResourceId = resolveStyleResId(context, attributeSet, defStyleAttr, defStyleRes);
        // A context already wrapped with this same overlay id is returned as is, so wrapping twice
        // does not stack the overlay.
        boolean isAlreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == themeOverlayResourceId;
        if (themeOverlayResourceId == 0 || isAlreadyWrapped) {
            return context;
        }
        Context wrappedContext = new ContextThemeWrapper(context, themeOverlayResourceId);
        int viewThemeId = resolveThemeResId(context, attributeSet);
        if (viewThemeId != 0) {
            // Applying with force lets the view's own theme override values the overlay set.
            wrappedContext.getTheme().applyStyle(viewThemeId, true);
        }
        return wrappedContext;
    }

    private static int resolveThemeResId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeOverlayResourceId = a.getResourceId(0, 0);
        int appThemeId = a.getResourceId(1, 0);
        a.recycle();
        return themeOverlayResourceId == 0 ? appThemeId : themeOverlayResourceId;
    }

    private static int resolveStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, wrapperAttrs, defStyleAttr, defStyleRes);
        int themeOverlayResourceId = a.getResourceId(0, 0);
        a.recycle();
        return themeOverlayResourceId;
    }
}
