/*
 * Runs the app's speed test screens under Robolectric against a local server: the one-shot test
 * from the status screen, the continuous series from its settings screen, and the test history.
 * setUp starts the server and service, registers a connected Wi-Fi network, waits for the
 * configuration to load, then opens the app's result database. Tests count stored suites before
 * and after a run and read the newest back, comparing its raw numbers with what the screens show.
 * Speeds are converted from bytes per second to megabits by multiplying by 8 and dividing by one
 * million.
 */
package ec.europa.eu.smartmonitor.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.UI.fragments.ExtremeTestRunnerFragment;
import ec.europa.eu.smartmonitor.UI.fragments.ExtremeTestSettingFragment;
import ec.europa.eu.smartmonitor.UI.fragments.HistoryFragment;
import ec.europa.eu.smartmonitor.UI.fragments.MainStatusFragment;
import ec.europa.eu.smartmonitor.UI.fragments.TestSpeedDetailsFragment;
import ec.europa.eu.smartmonitor.UI.fragments.TestSpeedFragment;
import ec.europa.eu.smartmonitor.UI.fragments.TestSpeedHistoryDetail;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.ServerConfiguration;
import ec.europa.eu.smartmonitor.services.MonitorService;
import server.SpeedTestTargets;

/** Jobs 5, 6 and 7: the one-shot speed test, the continuous series and the test history. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestJobsTest {
    /**
     * The Robolectric application, used as the context for all services, screens and the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened with the same test flag the app reports for itself, so it reads the results the
     * screens store.
     */
    private TestResultDataSource db;

    @Before
    public void setUp() {
        LocalServer.start(app);
        MonitorService.start(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi slot is registered here; the one-shot test also makes it the active
        // network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        boolean[] updated = {false};
        Functional.Instance(app).updateConfiguration(ok -> updated[0] = ok);  // as the start does
        LocalServer.until(() -> updated[0]);
        // Created after the configuration wait, so every test starts with the configuration in
        // place.
        db = new TestResultDataSource(new MeasurementsSqlHelper(app, ConfigurationHelper.isApplicationRunningInTest(app)));
    }

    /**
     * Counts stored suites, treating a null history as zero.
     */
    private int stored() {
        long[] ids = db.getTestSuiteIdsHistory();
        return ids == null ? 0 : ids.length;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Formats a stored byte rate as megabits with "##.##", which drops trailing zeros: 2500000
     * gives 20.0, shown as "20"; 1234567 gives 9.876536, shown as "9.88".
     */
    private static String mbps(Map<String, Object> results, String base, boolean down) {
        return new java.text.DecimalFormat("##.##").format((Integer) results.get(HttpTest.buildResultMapKey(base, down)) * 8.0 / 1000000.0);
    }

    /**
     * Finds the row whose tag is the label's text and returns its value field.
     */
    private static String row(View list, Context ctx, int label) {
        return text(list.findViewWithTag(ctx.getString(label)), R.id.itemspseudolist_value);
    }

    private Fragment scene(MainUIActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_scene);
    }

    /**
     * Waits for the start button to become enabled before clicking it, since an early click would
     * do nothing.
     */
    private MainUIActivity pressStart() {
        MainUIActivity a = Drawer.open(R.id.action_test, MainStatusFragment.class);
        LocalServer.until(() -> a.findViewById(R.id.extreme_start_test).isEnabled());
        a.findViewById(R.id.extreme_start_test).performClick();
        return a;
    }

    /**
     * The test is over once the button is enabled again and shows the start label once more.
     */
    private static boolean startIsReady(MainUIActivity a) {
        return a.findViewById(R.id.extreme_start_test).isEnabled()
                && text(a.getWindow().getDecorView(), R.id.extreme_start_test).equals(a.getString(R.string.testcontrol_start_test));
    }

    @Test
    public void oneShotTestMeasuresShowsStoresAndOpensDetails() {
        int before = stored();
        // A Wi-Fi link named "Lab" at 54 so the network row can be checked as "WiFi 54 Mbps".
        WifiInfo lab = ShadowWifiInfo.newInstance();
        shadowOf(lab).setSSID("Lab");
        shadowOf(lab).setLinkSpeed(54);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(lab);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        MainUIActivity a = pressStart();
        LocalServer.until(() -> Functional.Instance(app).isTestRunning());  // no upload meanwhile
        // The button is expected to reset only after the suite is stored, so both conditions are
        // polled together.
        LocalServer.until(() -> stored() > before && startIsReady(a));
        assertTrue(!Functional.Instance(app).isTestRunning());

        // The first id of the history is taken as the suite just stored.
        TestSuite suite = db.readTestSuite(db.getTestSuiteIdsHistory()[0]);
        assertEquals(4, suite.collectedResults.size());
        Map<String, Object> down = suite.collectedResults.get("downstreamthroughput").results;
        Map<String, Object> up = suite.collectedResults.get("upstreamthroughput").results;
        // Integer division: 10485760 / 3 is 3495253, times 3 gives 10485759.
        assertEquals(3 * (10485760 / 3), down.get(HttpTest.buildResultMapKey("transfer_bytes", true)));
        assertEquals(3 * (10485760 / 3), up.get(HttpTest.buildResultMapKey("transfer_bytes", false)));
        assertEquals(true, suite.collectedResults.get("neutralitygeneral").results.get("neutrality_success"));
        // The ping has to target the loopback address of the local server.
        assertEquals("127.0.0.1", suite.collectedResults.get("ping").results.get("target"));

        View main = scene(a).getView();
        assertEquals(mbps(down, "bytes_sec", true), text(main, R.id.ts_download_speed));
        assertEquals(mbps(up, "bytes_sec", false), text(main, R.id.ts_upload_speed));
        assertEquals(suite.collectedResults.get("ping").results.get("ping_avg_ms") + " ms", row(main, a, R.string.test_results_latency));
        assertEquals("WiFi 54 Mbps", row(main, a, R.string.test_results_network_label));

        // Clicking the speed card's view opens the details screen.
        for (Fragment f : scene(a).getChildFragmentManager().getFragments())
            if (f instanceof TestSpeedFragment) f.getView().performClick();
        // Waits until the details screen has a view and shows the same upload speed, so its fields
        // are filled before the download text is checked.
        LocalServer.until(() -> scene(a) instanceof TestSpeedDetailsFragment && scene(a).getView().findViewById(R.id.ts_download_speed) != null
                && text(scene(a).getView(), R.id.ts_upload_speed).equals(mbps(up, "bytes_sec", false)));
        assertEquals(mbps(down, "bytes_sec", true), text(scene(a).getView(), R.id.ts_download_speed));
    }

    @Test
    public void noServerAnsweringIsToldAndNothingIsStored() {
        int before = stored();
        // Points every speedtest server at a name in the .invalid domain, which never resolves, so
        // no server can answer.
        for (ServerConfiguration server : Functional.Instance(app).getConfiguration().servers)
            if (server.type.equals("speedtest")) server.host = "no-such-host.invalid";
        MainUIActivity a = pressStart();
        LocalServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && startIsReady(a));
        // The closest-server error must be shown, no suite may be stored, and the running flag
        // must be cleared.
        assertEquals(a.getString(R.string.extreme_lasttest_closest_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(before, stored());
        assertTrue(!Functional.Instance(app).isTestRunning());
    }

    @Test
    public void continuousSeriesRunsRoundsWithinTheBudgetAndListsThem() {
        int before = stored();
        MainUIActivity a = Drawer.open(R.id.action_extreme_test, ExtremeTestSettingFragment.class);
        View settings = scene(a).getView();
        ((CompoundButton) settings.findViewById(R.id.extreme_switch_wifi)).setChecked(true);
        ((TextView) settings.findViewById(R.id.extreme_interval_value)).setText("1");
        ((TextView) settings.findViewById(R.id.extreme_bytes_value)).setText("20");  // a round downloads 11 MB
        settings.findViewById(R.id.extreme_start_test).performClick();
        LocalServer.until(() -> scene(a) instanceof ExtremeTestRunnerFragment && scene(a).getView() != null);
        ListView rounds = (ListView) scene(a).getView().findViewById(R.id.extreme_test_history);
        LocalServer.until(() -> rounds.getCount() == 1);
        // Advances the fake clock by one interval so the second round starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        LocalServer.until(() -> rounds.getCount() == 2);
        // Two more minutes pass without a third round, since the budget is used up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(2, rounds.getCount());
        assertEquals(before + 2, stored());
        assertEquals(a.getString(R.string.extreme_countdown_nomore_tests), text(scene(a).getView(), R.id.extreme_status_countdown));
        TestSuite last = db.readTestSuite(db.getTestSuiteIdsHistory()[0]);
        View newest = rounds.getAdapter().getView(0, null, rounds);
        int speed = (Integer) last.collectedResults.get("downstreamthroughput").results.get(HttpTest.buildResultMapKey("bytes_sec", true));
        // The history row uses "%.2f", so it keeps two decimals, unlike mbps().
        assertEquals(String.format("%.2f", speed * 8.0 / 1e6) + a.getString(R.string.testspeed_units_mBps),
                text(newest, R.id.history_row_download));
    }

    @Test
    public void leavingTheSeriesAsItsUploadStartsIsSafe() throws InterruptedException {
        MainUIActivity a = Drawer.open(R.id.action_extreme_test, ExtremeTestSettingFragment.class);
        ((CompoundButton) scene(a).getView().findViewById(R.id.extreme_switch_wifi)).setChecked(true);
        scene(a).getView().findViewById(R.id.extreme_start_test).performClick();
        LocalServer.until(() -> scene(a) instanceof ExtremeTestRunnerFragment && scene(a).getView() != null);
        View runner = scene(a).getView();
        String upload = a.getString(R.string.extreme_current_exec_upload);
        // Slows the local server's transfers so the upload is still running when back is pressed.
        SpeedTestTargets.bytesPerSecond = 1500000;  // the upload still runs when back is pressed
        try {
            // one main-looper task at a time, so back comes right after the upload's start is shown
            for (long end = System.currentTimeMillis() + 20000; !text(runner, R.id.extreme_runner_progress_current_operation).equals(upload)
                    && System.currentTimeMillis() < end; Thread.yield())
                shadowOf(Looper.getMainLooper()).runOneTask();
            // Fails if twenty seconds of single-task pumping never showed the upload step.
            assertEquals(upload, text(runner, R.id.extreme_runner_progress_current_operation));
            Thread.sleep(100);  // the graph's reset, posted just after the text
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            // The rate is a static value shared by every test, so it is reset even when the test
            // fails.
            SpeedTestTargets.bytesPerSecond = 0;
        }
        // Back during the upload must lead to the settings screen without the test crashing.
        assertTrue(scene(a) instanceof ExtremeTestSettingFragment);
    }

    /**
     * Stores a manual suite lasting 9000 ms with a ping and a download result. Both results carry
     * the same ping, rate, histogram and SSID "Net" plus the ping, e.g. "Net31". Returns the
     * inserted suite's id.
     */
    private long store(long start, int bytesSec, int pingMs) {
        TestSuite suite = new TestSuite(TestSuite.ScheduleType.MANUAL, new Date(start), new Date(start + 9000));
        for (String type : new String[]{"ping", "downstreamthroughput"}) {
            TestResult r = new TestResult(type);
            r.setTimeTestBegan(start);
            r.setTimeTestEnded(start + 9000);
            r.environment.add(new EnvironmentVariable("ssid", "Net" + pingMs, start));
            r.results.put("ping_avg_ms", pingMs);
            r.results.put(HttpTest.buildResultMapKey("bytes_sec", true), bytesSec);
            r.results.put(HttpTest.buildResultMapKey("partial_bytes_sec_hist", true), bytesSec + ",2;" + bytesSec + ",50");
            suite.collectedResults.put(type, r);
        }
        return db.insertNewTestSuite(suite);
    }

    @Test
    public void historyListsNewestFirstAndATappedRowOpensThatSuite() {
        // One day ahead, so these two suites come before anything earlier tests stored in a
        // newest-first list.
        long now = System.currentTimeMillis() + 86400000L;
        store(now, 2500000, 31);
        store(now + 60000, 5000000, 12);
        MainUIActivity a = Drawer.open(R.id.action_history, HistoryFragment.class);
        ListView list = (ListView) scene(a).getView().findViewById(R.id.history_listview);
        LocalServer.until(() -> list.getAdapter() != null && list.getCount() >= 2);
        String unit = a.getString(R.string.testspeed_units_mBps);
        // The newer suite, 5000000 B/s times 8 over one million, is 40.00 and comes first; the
        // older one, 2500000 B/s, is 20.00.
        assertEquals("40.00" + unit, text(list.getAdapter().getView(0, null, list), R.id.history_row_download));
        assertEquals("20.00" + unit, text(list.getAdapter().getView(1, null, list), R.id.history_row_download));
        assertEquals("Net31", text(list.getAdapter().getView(1, null, list), R.id.history_row_conninfo));

        // Tapping row 1 opens the older suite, so its details show "20" in the mbps format and a
        // latency of "31 ms".
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        LocalServer.until(() -> scene(a) instanceof TestSpeedHistoryDetail && scene(a).getView() != null
                && scene(a).getView().findViewWithTag(a.getString(R.string.test_results_latency)) != null);
        View detail = scene(a).getView();
        assertEquals("20", text(detail, R.id.ts_download_speed));
        assertEquals("31 ms", row(detail, a, R.string.test_results_latency));
    }
}
