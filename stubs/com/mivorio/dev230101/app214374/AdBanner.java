// Stand-in for the ad banner, which wraps an ad service that is not rebuilt here: it shows no ads.
package com.mivorio.dev230101.app214374;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBanner {
    static void load(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
