/*
 * Reads values from the current theme or a given style so views can take their colours from
 * resources.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that the activity's theme gives the attribute, or 0.
     */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the end. An attribute that holds a
        // literal value rather than a resource leaves resourceId at 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * The primary text colour that a theme (such as the toolbar theme) sets, or 0.
     */
    public static int getThemeResourceId(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            // Returns 0 when the style does not set textColorPrimary. recycle runs in finally so
            // the TypedArray goes back to the pool even if getColor throws.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The colour made opaque when it has no alpha of its own.
     */
    public static int getColorValue(int color) {
        // For example, 0x00FF0000 becomes 0xFFFF0000 and 0x80FF0000 stays as it is. A fully
        // transparent colour, 0, becomes opaque black.
        return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
    }
}
