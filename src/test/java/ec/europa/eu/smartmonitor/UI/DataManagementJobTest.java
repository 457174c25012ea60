/*
 * Drives the data-management screen end to end under Robolectric. It seeds one stored sample and
 * one manual speed-test suite holding only an upload result, opens the screen from the top drawer
 * menu and reads its counters. It then taps export, answers the storage permission request by hand
 * and checks the three CSV files whose paths the progress fields show. Upload then zeroes the
 * to-send counters while the totals stay, and delete empties the session's GSM and Wi-Fi stores.
 * The local server and monitor service are started before the activity is built, and each step
 * waits on the screen's text rather than on fixed delays.
 */
package ec.europa.eu.smartmonitor.UI;

import android.app.AlertDialog;
import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.fragments.DataManagementFragment;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.services.MonitorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: data management shows the local counters, exports each kind to CSV, uploads now and deletes. */
@RunWith(RobolectricTestRunner.class)
public class DataManagementJobTest {

    /**
     * Root view of the data-management fragment; text() and the later clicks read from it, so it
     * must be assigned before either is used.
     */
    private View screen;

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Takes a path as a progress field shows it and fails, with that text as message, unless it
     * ends in .csv; otherwise it returns the file's contents decoded as UTF-8.
     */
    private static String csv(String shown) throws Exception {
        assertTrue(shown, shown.endsWith(".csv"));
        return new String(Files.readAllBytes(new File(shown).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Presses the positive button of the most recently shown dialog, then drains the main looper
     * so work posted by the click runs before the test goes on.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void countersExportUploadNowAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage is set first so the export finds storage it can write the files
        // to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LocalServer.start(app);
        MonitorService.start(app);
        // One stored sample; the counters and the Wi-Fi and cell CSV rows below are checked
        // against its values.
        MonitorService.storeSample(app);
        // a speed test on Wi-Fi with an upload result only
        TestSuite suite = new TestSuite(TestSuite.ScheduleType.MANUAL, new Date(), new Date());
        TestResult up = new TestResult("upstreamthroughput");
        up.environment.add(new EnvironmentVariable("bssid", "00:11:22:33:44:55", 0));
        up.environment.add(new EnvironmentVariable("externalip", "198.51.100.7", 0));
        up.results.put(HttpTest.buildResultMapKey("transfer_bytes", false), 500000);
        up.results.put(HttpTest.buildResultMapKey("bytes_sec", false), 250000);
        // Worked figures: 500000 bytes in 2000000000 ns (2 s) is 250000 bytes/s, which is 2000000
        // bits/s, the up_speed expected in the broadband row.
        up.results.put(HttpTest.buildResultMapKey("transfer_time", false), 2000000000L);
        suite.collectedResults.put("upstreamthroughput", up);
        // Stores the suite through the measurements helper, opened in the app's current test mode,
        // so the speed-test export has one row to write.
        new TestResultDataSource(new MeasurementsSqlHelper(app, ConfigurationHelper.isApplicationRunningInTest(app))).insertNewTestSuite(suite);
        MainUIActivity main = Robolectric.buildActivity(MainUIActivity.class).setup().get();
        ListView menu = (ListView) main.findViewById(R.id.top_menu);
        // Clicks every top-menu item with the export id; unlike Drawer.pick it searches only the
        // top menu and does not stop at the first match.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.action_export) menu.performItemClick(null, i, i);
        // Waits until the main scene holds the data-management fragment and that fragment has a
        // view, since screen is taken from that view.
        LocalServer.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_scene) instanceof DataManagementFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.main_scene).getView() != null);
        screen = main.getSupportFragmentManager().findFragmentById(R.id.main_scene).getView();
        // The cell to-send counter reaching 1 marks the stored sample as loaded; the Wi-Fi total
        // is then read straight away.
        LocalServer.until(() -> text(R.id.txt_counter_localcell_tosend_value).equals("1"));
        assertEquals("1", text(R.id.txt_counter_localwifi_value));

        // the export waits for the storage permission, and runs once the user grants it
        screen.findViewById(R.id.data_management_btn_export).performClick();
        // An empty progress text shows that nothing has been exported while the permission is
        // still pending.
        assertEquals("", text(R.id.data_management_wifi_progress_text));
        // The shadow only records the request, so its code and permissions are passed back to
        // onRequestPermissionsResult with a granted result once the grant itself is set.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // All three progress fields must show a .csv path before any file is read.
        LocalServer.until(() -> text(R.id.data_management_wifi_progress_text).endsWith(".csv")
                && text(R.id.data_management_cell_progress_text).endsWith(".csv")
                && text(R.id.data_management_speedtest_progress_text).endsWith(".csv"));
        // Rows are split on CRLF: index 0 is the header and index 1 the single data row.
        String[] wifi = csv(text(R.id.data_management_wifi_progress_text)).split("\r\n");
        // The Wi-Fi row carries the quoted BSSID with the SSID next to it, and the 2437 MHz
        // frequency ahead of the -60 level.
        assertTrue(wifi[1], wifi[1].contains("\"00:11:22:33:44:55\",\"Lab\"") && wifi[1].contains(",2437,-1,-60,"));
        String[] cell = csv(text(R.id.data_management_cell_progress_text)).split("\r\n");
        assertTrue(cell[0], cell[0].startsWith("datetime,netType,cid,lac,mcc,mnc,psc,cdmabsid,cdmalat,cdmalng,"));
        assertTrue(cell[1], cell[1].contains(",4242,17,") && cell[1].contains(",45.81,8.63,") && cell[1].contains(",12,-89,4,"));
        String[] broadband = csv(text(R.id.data_management_speedtest_progress_text)).split("\r\n");
        // externalIP, then up_speed, up_nanosec and up_bytes from the upload result
        assertTrue(broadband[1], broadband[1].contains(",\"198.51.100.7\",") && broadband[1].contains(",2000000,2000000000,500000,"));

        screen.findViewById(R.id.data_management_btn_upload).performClick();
        confirm();
        LocalServer.until(() -> text(R.id.txt_counter_localcell_tosend_value).equals("0")
                && text(R.id.txt_counter_localwifi_tosend_value).equals("0"));
        // Uploading clears only the to-send counters; the stored total stays at 1, so the uploaded
        // rows are kept.
        assertEquals("1", text(R.id.txt_counter_localcell_value));

        // The delete click is followed by an idle so its confirmation dialog is up before
        // confirm() picks the latest dialog.
        screen.findViewById(R.id.data_management_btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        // After confirming, the session store returns no GSM and no Wi-Fi measures.
        assertTrue(SessionDataSource.getInstance().getAllGsmMeasures().isEmpty());
        assertTrue(SessionDataSource.getInstance().getAllWifiMeasures().isEmpty());
    }
}
