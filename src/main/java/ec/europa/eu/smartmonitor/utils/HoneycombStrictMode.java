/*
 * Sets a StrictMode thread policy for the calling thread and a VM-wide policy, each detecting
 * every check the platform offers, with logging as the only penalty.
 */
package ec.europa.eu.smartmonitor.utils;

import android.os.StrictMode;

import ec.europa.eu.smartmonitor.utils.base.IStrictMode;

/**
 * Logs every thread and VM policy violation.
 */
public class HoneycombStrictMode implements IStrictMode {
    @Override
    public void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }
}
