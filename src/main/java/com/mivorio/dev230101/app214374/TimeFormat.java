package com.mivorio.dev230101.app214374;

import java.util.Locale;

final class TimeFormat {
    /** Milliseconds as m:ss, for instance 75000 as 1:15. */
    static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 also gives 1:15.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
