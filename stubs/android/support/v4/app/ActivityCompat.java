// Stand-in for the Android support library's ActivityCompat, which no registry here serves: the
// permission calls the app makes, handed to the framework's Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * No API-level check here, unlike the support library, which gives false below 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
