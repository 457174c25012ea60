/*
 * Runs the upload path end to end against the local server. The test stores one sample, which
 * yields two measures, plus an empty manual suite, and puts Wi-Fi up. It then replays a
 * connectivity broadcast twice, with the warm-up time passing between them, and waits until no
 * measures, sources or new suites remain to send. Finally it asks the server, through Functional,
 * for the nearby Wi-Fi and an account's statistics to show that the data arrived.
 */
package ec.europa.eu.smartmonitor.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.db.tables.ITable;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.AvatarInfoResponse;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsResponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: on a connection the uploader sends the stored sources, measures and speed-test suites to the server and marks them sent. */
@RunWith(RobolectricTestRunner.class)
public class MeasureUploaderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the system does on a connectivity change: the manifest receiver runs, then the service it started on its worker thread. */
    private void connectivityChanges() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receiver for the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeasureUploaderService.class.getName(), started.getComponent().getClassName());
        // The intent service is built from the intent the receiver started and handed that intent
        // with start id 1.
        Robolectric.buildIntentService(MeasureUploaderService.class, started).create().get().onStartCommand(started, 0, 1);
    }

    @Test
    public void sendsStoredSourcesMeasuresAndSuitesWhenConnectedAndMarksThemSent() throws Exception {
        LocalServer.start(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SmartMonitorConstants.SP_KEY_ESMPARS_UPLOAD_WARMUP_TIME, 1000).commit();
        // The sticky battery intent reports 90 of 100, so a level read from it is 90 %.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MonitorService.resetModerator();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is registered both by type and as the active network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        SessionDataSource db = SessionDataSource.getInstance();
        MonitorService.storeSample(app);
        // The two pending measures confirm the sample was stored before any upload.
        assertEquals(2, db.getAllMeasuresToSend().size());
        TestResultDataSource suites = new TestResultDataSource(new MeasurementsSqlHelper(app, ConfigurationHelper.isApplicationRunningInTest(app)));
        suites.insertNewTestSuite(new TestSuite(TestSuite.ScheduleType.MANUAL, new Date(), new Date()));

        connectivityChanges();  // too early: the uploader is still warming up
        // The 1100 ms wait exceeds the 1000 ms warm-up, so the second broadcast falls after it.
        Thread.sleep(1100);
        connectivityChanges();
        LocalServer.until(() -> {
            try {
                return db.getAllMeasuresToSend().isEmpty() && db.getAllSourcesToSend().isEmpty()
                        && suites.getTestSuiteCounter(ITable.RowState.NEW) == 0;
            } catch (Exception e) {
                // Query exceptions become an AssertionError, so a failing read fails the test
                // instead of looping.
                throw new AssertionError(e);
            }
        });

        final AtomicReference<GetMeasurementsResponse> found = new AtomicReference<GetMeasurementsResponse>();
        // The point (45.81, 8.63) lies inside the box 45–46 latitude, 8–9 longitude.
        Functional.Instance(app).retrieveNearestWifiInfo(45.81, 8.63, 45, 8, 46, 9, found::set, null);
        LocalServer.until(() -> found.get() != null);
        assertEquals(1, found.get().wifi.size());
        assertEquals("Lab", found.get().wifi.get(0).ssid);
        assertEquals(45.81, found.get().wifi.get(0).lat, 1e-6);
        // An account that takes this device's earlier uploads counts the suite the server holds.
        final AtomicReference<AvatarInfoResponse> user = new AtomicReference<AvatarInfoResponse>();
        Functional.Instance(app).AvatarUpdateAsync("uploader", null, "pw", null, true, true, false, false, "phone", user::set, null);
        LocalServer.until(() -> user.get() != null);
        // The count of 1 is the single manual suite inserted above.
        assertEquals(1, user.get().stats.get(0).tests);
    }
}
