// Stand-in for com.parse.ParseCrashReporting (separate Parse crash-reporting jar, not served).
package com.parse;

import android.content.Context;
import android.util.Log;

public class ParseCrashReporting {
    private ParseCrashReporting() {
    }

    /**
     * Only logs a line here, whereas Parse's enable installs a handler that records uncaught
     * crashes and reports them through Parse.
     */
    public static void enable(Context context) {
        Log.i("ParseCrashReporting", "crash reporting enabled");
    }
}
