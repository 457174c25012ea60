package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryCollectorHelper {

    /**
     * Reads status, plug and level/scale from an ACTION_BATTERY_CHANGED intent; the scale defaults
     * to 100.
     */
    public static BatteryInfo getBatteryInfo(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return new BatteryInfo(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB,
            scale > 0 ? 100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / scale : 0);
    }
}
