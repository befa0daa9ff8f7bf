package com.mivorio.dev455392.app967411;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme lookups. A palette is {textColorPrimary, colorAccent} of one theme; -1 marks a color the
 * theme does not give.
 */
public class ThemeUtils {

    /**
     * The resource id the current theme gives attr, or 0 when it gives none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static int[] loadPalette(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary, R.attr.colorAccent });
        int[] palette = new int[] { a.getColor(0, -1), a.getColor(1, -1) };
        a.recycle();
        return palette;
    }

    public static int primaryColor(int[] palette) {
        return palette[0];
    }

    /**
     * The palette's accent, or defaultColor when the theme has none.
     */
    public static int applyTint(int[] palette, int defaultColor) {
        return palette[1] != -1 ? palette[1] : defaultColor;
    }

    /**
     * The color the current theme gives attr, or -1 when it gives none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
