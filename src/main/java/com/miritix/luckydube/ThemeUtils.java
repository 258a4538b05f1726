package com.miritix.luckydube;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the context's theme gives the attribute, or -1 when it gives none. */
    static int resolveColor(Context context, int attrRes) {
        // -1 is also the int of opaque white (0xFFFFFFFF), so a theme that gives white reads the
        // same as one that gives no colour.
        return resolveColor(context.getTheme(), attrRes);
    }

    /** The style resource that the attribute points to in the context's theme, or 0. */
    static int resolveToolbarTheme(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // Only a reference counts; an inline value such as a colour gives 0.
        if (context.getTheme().resolveAttribute(attrRes, value, true) && value.type == TypedValue.TYPE_REFERENCE)
            return value.resourceId;
        return 0;
    }

    static Resources.Theme getThemeStyle(Context context, int themeRes) {
        // A fresh theme from the app's resources, so the context's own theme is left as it was.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    static int getAccentColor(Resources.Theme style) {
        return resolveColor(style, android.R.attr.colorAccent);
    }

    /**
     * Of the style's foreground and background colours, the one that differs more in brightness
     * from the given colour, so that it stays readable on it.
     */
    static int getContrastColor(Resources.Theme style, int color) {
        int foreground = resolveColor(style, android.R.attr.colorForeground);
        int background = resolveColor(style, android.R.attr.colorBackground);
        double brightness = luminance(color);
        // Ties go to the foreground. Example: on white (1.0), a black foreground differs by 1.0
        // and a white background by 0, so black is chosen.
        return Math.abs(luminance(foreground) - brightness) >= Math.abs(luminance(background) - brightness) ? foreground : background;
    }

    private static int resolveColor(Resources.Theme theme, int attrRes) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attrRes, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return -1;
    }

    private static double luminance(int color) {
        // The weights sum to 1, so the result runs from 0 for black to 1 for white, ignoring
        // alpha; pure red gives 0.299.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }
}
