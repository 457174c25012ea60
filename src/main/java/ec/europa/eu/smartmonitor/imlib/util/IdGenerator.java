/*
 * Returns the clock in milliseconds after a 1 ms sleep under a class-wide lock.
 */
package ec.europa.eu.smartmonitor.imlib.util;

import android.os.SystemClock;

public class IdGenerator {
    public synchronized static long generate() {
        SystemClock.sleep(1L);
        return System.currentTimeMillis();
    }

}
