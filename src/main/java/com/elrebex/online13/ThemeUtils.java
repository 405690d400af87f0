/*
 * Static helpers that read theme attributes. resolveResourceId and resolveColor follow references
 * through the context's own theme. readColor reads an attribute through obtainStyledAttributes on
 * a context that obtainTheme may have wrapped with an overlay. An unset attribute gives 0 from the
 * resolvers and the caller's fallback from readColor.
 */
package com.elrebex.online13;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colors out of the current theme and of theme overlays.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows a chain of attribute references to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The color that a theme attribute holds, or 0 when it is unset. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A value that names a color resource is loaded against the theme. An inline color has
            // no resource id, and its ARGB value is in data. A fully transparent inline color
            // therefore also returns 0, just like an unset attribute.
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
        }
        return 0;
    }

    /** The context themed with the given theme overlay. */
    static Context obtainTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context themed) {
        // Black is the fallback when the theme gives no primary text color.
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    static int getSecondaryTextColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            // The color is read before the finally block recycles the TypedArray back to its pool.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
