/*
 * Reads resource ids and colours from the current or a named theme and picks a readable text
 * colour for a given background.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when it does not resolve.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references down to the final resource, so an
        // attribute that points at another attribute still yields an id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * colorPrimary of the given theme style, or 0 when it has none.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, 0);
        // Recycled before returning because TypedArrays come from a shared pool.
        a.recycle();
        return color;
    }

    /**
     * Dark text on a light colour, light text on a dark one (same alpha as the default tint).
     */
    public static int getContrastColor(int color) {
        // Weighted brightness in 0..1; for example pure yellow (255,255,0) gives 0.299 + 0.587 =
        // 0.886, so dark text, while pure blue gives 0.114, so light text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // 0xdf is an alpha of 223 out of 255, about 87% opacity.
        return (luminance > 0.5) ? 0xdf000000 : 0xdfffffff;
    }
}
