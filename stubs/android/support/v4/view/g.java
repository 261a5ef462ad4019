// Stand-in for the Android support library's menu-item helper (obfuscated as g), which no
// registry here serves: b shows and a hides the refresh progress, the item's action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
