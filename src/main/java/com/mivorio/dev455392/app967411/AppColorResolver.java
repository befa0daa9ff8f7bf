/*
 * Static helpers that give the theme's accent color and write a color as six hex digits.
 */
package com.mivorio.dev455392.app967411;

import android.content.Context;

import java.util.Locale;

public class AppColorResolver {

    public static int resolveAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The color as "#RRGGBB"; alpha is dropped.
     */
    public static String colorName(Context context, int color) {
        // Masking with 0xFFFFFF clears the alpha byte, so 0x80FF8800 becomes "#FF8800".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
