/*
 * Reads the application label from ApplicationInfo. It prefers the label's string resource, which
 * getString resolves for the current configuration, and falls back to the package manager's label.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the application label, or 0 when the label is plain text.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label from its resource id; without one, the label the package manager reports.
     */
    public static String getLabel(Context context, int labelId) {
        // Resource ids are positive, and labelRes is 0 when the manifest label is literal text, so
        // that case takes the loadLabel branch.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
