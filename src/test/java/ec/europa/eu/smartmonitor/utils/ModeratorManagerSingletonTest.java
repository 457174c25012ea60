/*
 * Checks how the moderator turns battery level and the minimum-battery preferences into a
 * monitoring configuration. The moderator helper writes the server and user minimums, posts a
 * discharging battery state out of 100, and then builds a fresh singleton. The configuration and
 * the notification flag read after that show the moderator's decisions.
 */
package ec.europa.eu.smartmonitor.utils;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The battery rules of the monitoring configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModeratorManagerSingletonTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private ModeratorManagerSingleton moderator(int serverMin, int userMin, int batteryPerc) {
        // Both minimums are committed before the instance is built, so the new instance sees them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt(SP_KEY_ESMPARS_MINIMUM_BATTERY, serverMin)
                .putInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, userMin).commit();
        // A sticky broadcast stays available to receivers registered after it is sent. With scale
        // 100, the level is also the percentage.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, batteryPerc)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Cleared so each call gets a moderator built from the values just set, not one kept from
        // an earlier call.
        ModeratorManagerSingleton._instance = null;
        return ModeratorManagerSingleton.Instance(ctx, true, false);
    }

    @Test
    public void theUsersMinimumBatteryStopsMonitoringWhenAboveTheServers() {
        assertNotEquals(LOCATION_MODE_NO_LOCATION, moderator(10, 20, 30).getMonitoringConfiguration().getLocationType());
        // With the server minimum at 10 and the battery at 30, a user minimum of 20 keeps
        // location. A user minimum of 50 switches location off.
        assertEquals(LOCATION_MODE_NO_LOCATION, moderator(10, 50, 30).getMonitoringConfiguration().getLocationType());
    }

    @Test
    public void wifiScanningStopsAtOrBelowItsBatteryThreshold() {  // 50 by default
        // At exactly 50% Wi-Fi scanning is off, and at 60% it is on.
        assertFalse(moderator(10, 10, 50).getMonitoringConfiguration().isWifiScanEnabled());
        assertTrue(moderator(10, 10, 60).getMonitoringConfiguration().isWifiScanEnabled());
    }

    @Test
    public void aBatteryChangeAcrossAStateIsNotified() throws Exception {
        ModeratorManagerSingleton m = moderator(10, 10, 30);
        // Reports a new battery reading to a moderator built at 30%. The private
        // notificationIsScheduled flag, read by reflection, must then be set.
        m.batteryIsChanged(65, 20, BatteryManager.BATTERY_STATUS_DISCHARGING, 65, 100, 0);
        Field scheduled = ModeratorManagerSingleton.class.getDeclaredField("notificationIsScheduled");
        scheduled.setAccessible(true);
        assertTrue((Boolean) scheduled.get(m));
    }
}
