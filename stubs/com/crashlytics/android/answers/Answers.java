// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served). Logs the events.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) instance = new Answers();
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event: " + event);
    }
}
