package ec.europa.eu.smartmonitor.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;

public class SmartDebugUtils {

    /**
     * Logs an error; t may be null.
     */
    public static void logError(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    /**
     * Logs a debug message and, when logging is enabled, shows it as a toast on the main thread.
     * Callable from any thread; ctx may be null.
     */
    public static void printMessage(final Context ctx, final String message) {
        Log.d(SmartMonitorConstants.TAG, String.valueOf(message));
        if (ctx == null || SmartMonitorConstants.DISABLE_LOG) return;
        final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
