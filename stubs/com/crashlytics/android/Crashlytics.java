// Stand-in for the Crashlytics crash-report service (not served by any registry here): logs each exception.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable t) {
        Log.e("Crashlytics", "exception", t);
    }
}
