/*
 * Builds the device pane in a bare activity while the shadowed activity service reports 3 GiB free
 * of 6 GiB, lets the main looper run for three seconds, then reads both memory fields back. Both
 * byte counts lie past the int range. The expected KByte figures are therefore computed as longs
 * and formatted the way the pane formats them.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import ec.europa.eu.smartmonitor.R;

/** The device pane shows memory in KBytes, also above 2 GiB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectionDetailInfoDeviceTest {

    @Test
    public void memoryAbove2GiBIsShownInKBytes() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the fragment is created, so any check for it made
        // during the pane's setup already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.availMem = 3L << 30;
        mi.totalMem = 6L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConnectionDetailInfoDevice()).commitNow();
        // Runs main-looper tasks that are due within the next three seconds, including delayed
        // ones, so values posted after the pane's setup are on screen before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The default-locale format supplies the grouping separators, so the expected text follows
        // the runtime locale. In English, 3L << 20 becomes "3,145,728 KBytes".
        NumberFormat nf = NumberFormat.getInstance();
        assertEquals(nf.format(3L << 20) + " KBytes", ((TextView) activity.findViewById(R.id.txt_device_res_avail_mem_value)).getText().toString());
        assertEquals(nf.format(6L << 20) + " KBytes", ((TextView) activity.findViewById(R.id.txt_device_res_total_mem_value)).getText().toString());
    }
}
