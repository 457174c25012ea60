// Stand-in for the Answers analytics service (not served by any registry here): logs each event.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
