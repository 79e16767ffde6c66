/*
 * Static lookup of screen class names in a string array resource; the private constructor keeps it
 * from being instantiated.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;

public final class ResourceHelper {
    private ResourceHelper() {
    }

    /**
     * The screen's class name at that index of R.array.activity_000_classes; empty for an index
     * outside the array (-1 when a screen is not listed).
     */
    public static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // The bounds check turns any out-of-range index, such as -1, into an empty string instead
        // of an ArrayIndexOutOfBoundsException.
        return ((index >= 0) && (index < names.length)) ? names[index] : "";
    }
}
