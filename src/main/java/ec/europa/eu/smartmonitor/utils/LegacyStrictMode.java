package ec.europa.eu.smartmonitor.utils;

import android.os.StrictMode;

import ec.europa.eu.smartmonitor.utils.base.IStrictMode;

/**
 * Logs disk and network use on the main thread.
 */
public class LegacyStrictMode implements IStrictMode {
    @Override
    public void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
            .detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
    }
}
