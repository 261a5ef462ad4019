/*
 * Finds the title shown for an activity: its class name comes from a string array resource, and
 * the package manager gives the label declared for that activity.
 */
package com.mivorio.dev230101.app214374;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class NavigationHelper {
    /**
     * The label of the activity at that index of activity_000_classes, or the app's label for -1.
     */
    static String getActivityTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        if (index == -1) {
            return context.getApplicationInfo().loadLabel(packageManager).toString();
        }
        // Entries are relative to the app's package; an index outside the array throws.
        String className = context.getPackageName() + "."
                + context.getResources().getStringArray(R.array.activity_000_classes)[index];
        try {
            return packageManager.getActivityInfo(new ComponentName(context, className), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An activity that is not declared is titled with its full class name.
            return className;
        }
    }
}
