/*
 * Runs the measurement engine's suites against the local server and checks the speed-test rules.
 * Before each test, setUp starts the server and builds a configuration with two speed-test servers
 * on the same port, the first unresolvable and the second on loopback, plus the app's default
 * tests. From that it derives the schedule config that the test methods use. The run helper starts
 * a suite for the given test types, records its callbacks in events and blocks until the suite
 * ends, stops or cannot start. Tests that need a target call setupTestsTargets on cfg before
 * running.
 */
package ec.europa.eu.smartmonitor.imlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.imlib.config.ScheduleConfig;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.environment.EnvironmentCollector;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.BaseTest;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.Param;
import ec.europa.eu.smartmonitor.imlib.tests.TestFactory;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.rest.gson.ConfigurationStructure;
import ec.europa.eu.smartmonitor.rest.gson.TestConfiguration;
import ec.europa.eu.smartmonitor.utils.TestHelper;
import server.SpeedTestTargets;

/** The rules the speed-test results rest on, run by the engine with the app's test configuration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedTestRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list. It
     * holds "completed <type>", "unable to start" or "<progress> <bytes/s>" entries in callback
     * order.
     */
    private final List<String> events = new ArrayList<>();
    private ConfigurationStructure conf;
    private ScheduleConfig cfg;

    @Before
    public void setUp() {
        int port = LocalServer.start(ctx).http().getAddress().getPort();
        // Gson's fromJson reads leniently, so unquoted names and single quotes parse. The
        // ".invalid" host cannot resolve, which leaves index 1, the loopback server, as the only
        // one that answers.
        conf = new Gson().fromJson("{servers:[{type:'speedtest',host:'no-such-host.invalid',protocol:'http',port:" + port
                + "},{type:'speedtest',host:'127.0.0.1',protocol:'http',port:" + port + "}]}", ConfigurationStructure.class);
        conf.tests = Arrays.asList(new Gson().fromJson(ctx.getString(R.string.rest_default_test_config), TestConfiguration[].class));
        cfg = TestHelper.loadTestConfig(conf, "speedtest");
    }

    private TestSuite run(String... types) {
        // A one-element array lets the anonymous callbacks set a flag that the enclosing method
        // then polls. Any of the three end callbacks sets it.
        final boolean[] over = {false};
        TestSuite suite = new TestSuite(Arrays.asList(types), cfg, ctx, new TestSuite.TestSuiteEvents() {
            public void onTestStarted(TestRunner test) { }
            public void onTestCompleted(TestRunner test, TestResult result) { events.add("completed " + test.getTestType()); }
            public void onTestSuiteEnded(TestSuite testSuite) { over[0] = true; }
            public void onTestSuiteStopped(TestRunner lastTestRun, TestResult resultTest) { over[0] = true; }
            public void onTestUnableToStart(TestRunner test) { events.add("unable to start"); over[0] = true; }
            public void onProgressChangedForCurrentTest(TestRunner t, int progress, Map<String, Object> partial) {
                // The direction comes from the test type's prefix, so download tests report the
                // downstream speed key and all others the upstream key.
                events.add(progress + " " + partial.get(HttpTest.buildResultMapKey("bytes_sec", t.getTestType().startsWith("down"))));
            }
        });
        suite.start();
        // Blocks until one of the end callbacks has set the flag, so the suite's results are
        // complete when it is returned.
        LocalServer.until(() -> over[0]);
        return suite;
    }

    private static Map<String, Object> results(TestSuite suite, String type) {
        // Throws NullPointerException if the type has no collected result.
        return suite.collectedResults.get(type).results;
    }

    @Test
    public void closestTargetIsTheServerThatAnswersAndTheSuiteIsPointedAtIt() throws Exception {
        String closest = (String) results(run("closesttargetping"), "closesttargetping").get("closest_target");
        assertEquals("127.0.0.1", closest);
        // Points the configured tests at the chosen host. Ping and neutrality take the bare host,
        // while upstream throughput takes the full URL built from servers.get(1).
        TestHelper.setupTestsTargets(conf, cfg, closest, "speedtest");
        assertEquals("127.0.0.1", cfg.findTestForType("ping").params.get(0).getValue());
        assertEquals(conf.servers.get(1).buildURL(null), cfg.findTestForType("upstreamthroughput").params.get(0).getValue());
        assertEquals("127.0.0.1", cfg.findTestForType("neutralitygeneral").params.get(0).getValue());
    }

    /**
     * Speeds (bytes/s) that a graph point or the shown speed may take when the targets move 3 x 1.5 MB/s: never above 3
     * times that, nor below a third of it where the time counted leaves out the connections' set-up.
     */
    private static void assertPacedSpeed(String what, double speed, boolean setUpCounted) {
        // 4500000 / 3 is 1500000 in integer division, and the upper limit is 13500000.
        assertTrue(what, (setUpCounted || speed > 4500000 / 3) && speed < 4500000 * 3);
    }

    @Test
    public void throughputGraphAndShownSpeedAreTheBytesThatCrossedOverRealTime() throws Exception {
        TestHelper.setupTestsTargets(conf, cfg, "127.0.0.1", "speedtest");
        // The pace is a static setting of the target server, so it is reset in finally and later
        // tests run unpaced.
        SpeedTestTargets.bytesPerSecond = 1500000;  // per connection, so that each test lasts about 2.5 s
        TestSuite suite;
        try {
            suite = run("downstreamthroughput", "upstreamthroughput");
        } finally {
            SpeedTestTargets.bytesPerSecond = 0;
        }
        for (boolean down : new boolean[]{true, false}) {
            Map<String, Object> r = results(suite, down ? "downstreamthroughput" : "upstreamthroughput");
            int bytes = (Integer) r.get(HttpTest.buildResultMapKey("transfer_bytes", down));
            long nanos = (Long) r.get(HttpTest.buildResultMapKey("transfer_time", down));
            // Ten MiB split over three connections drops the remainder: 3 × 3495253 = 10485759. At
            // 1.5 MB/s per connection that takes about 2.33 s, plus about 0.23 s for the
            // 349525-byte warm-up share.
            assertEquals(3 * (10485760 / 3), bytes);
            // One MiB for warm-up, split the same way, gives 3 × 349525 = 1048575.
            assertEquals(3 * (1048576 / 3), r.get(HttpTest.buildResultMapKey("warmup_bytes", down)));
            // The shown speed must match bytes over transfer_time read as nanoseconds, within one
            // byte per second.
            assertEquals(bytes * 1e9 / nanos, (Integer) r.get(HttpTest.buildResultMapKey("bytes_sec", down)), 1);
            // The allowed range is 3.6 to 5.4 MB/s around the paced 4.5 MB/s.
            assertEquals(4500000, bytes * 1e9 / nanos, 900000);
            assertEquals(3, r.get("number_of_threads"));
            assertEquals("127.0.0.1", r.get("http_test_host"));
            // The first point must lie above 1 %. Each later point must lie above the one before
            // it.
            int last = 1;
            // Each history point has the form "speed,percent", and points are separated by ";".
            String[] points = ((String) r.get(HttpTest.buildResultMapKey("partial_bytes_sec_hist", down))).split(";");
            for (String point : points) {
                int x = Integer.parseInt(point.split(",")[1]);
                assertTrue(point, x > last && x <= 99);
                assertPacedSpeed(point, Integer.parseInt(point.split(",")[0]), x <= 9);  // the warm-up is 1 of 11 MB
                last = x;
            }
            // At least five points are required, and the last must be past 80 %, so the history
            // covers almost the whole transfer.
            assertTrue(points.length >= 5 && last > 80);
        }
        List<String> completed = new ArrayList<>();
        for (String event : events)
            if (event.startsWith("completed")) completed.add(event);
            else assertPacedSpeed(event, Integer.parseInt(event.split(" ")[1]), true);  // shown meanwhile: since the start
        // Exactly two completions are expected, download first, in the order the types were passed
        // to run.
        assertEquals(Arrays.asList("completed downstreamthroughput", "completed upstreamthroughput"), completed);
    }

    /**
     * Creates a single neutrality test through the factory, outside any suite, and runs it
     * synchronously. It also requires the display value to agree with the success flag before
     * returning that flag.
     */
    private boolean neutrality(String protocol, int port) throws Exception {
        BaseTest test = TestFactory.create("neutralitygeneral", Arrays.asList(new Param("target", "127.0.0.1"),
                new Param("protocol", protocol), new Param("destinationPort", "" + port)), ctx);
        test.execute();
        assertEquals(test.isSuccessful() ? "OPEN" : "BLOCKED", test.getResults(true).get("neutrality_success_display"));
        return test.isSuccessful();
    }

    @Test
    public void neutralityIsOpenWhenTheServiceAnswersOrAcceptsAndBlockedWhenRefused() throws Exception {
        TestHelper.setupTestsTargets(conf, cfg, "127.0.0.1", "speedtest");
        // The suite form uses the target that setupTestsTargets set on cfg.
        assertEquals(true, results(run("neutralitygeneral"), "neutralitygeneral").get("neutrality_success"));
        assertTrue(neutrality("TCP", 5060));
        int closed;
        // Port 0 binds a free ephemeral port. The try block releases it on exit, so nothing in
        // this test listens there when the neutrality test connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertTrue(!neutrality("TCP", closed));
    }

    @Test
    public void aTestThatCannotBeCreatedIsReportedUnableToStart() {
        run("no-such-test");
        // An unknown type produces only the unable-to-start event, with no completion and no
        // progress.
        assertEquals(Arrays.asList("unable to start"), events);
    }

    @Test
    public void aStopIsNotHeldUpByATestStartThatWaitsForTheServer() throws Exception {
        // The starting latch tells the test the start callback has been entered. The answered
        // latch then holds that callback there until the check is done.
        CountDownLatch starting = new CountDownLatch(1), answered = new CountDownLatch(1);
        TestSuite suite = new TestSuite(Arrays.asList("ping"), cfg, ctx, new TestSuite.TestSuiteEvents() {
            public void onTestStarted(TestRunner test) {  // as the screens wait there for GetNetworkInformation
                starting.countDown();
                try {
                    answered.await();
                } catch (InterruptedException e) { }
            }
            public void onTestCompleted(TestRunner test, TestResult result) { }
            public void onTestSuiteEnded(TestSuite testSuite) { }
            public void onTestSuiteStopped(TestRunner lastTestRun, TestResult resultTest) { }
            public void onTestUnableToStart(TestRunner test) { }
            public void onProgressChangedForCurrentTest(TestRunner t, int progress, Map<String, Object> partial) { }
        });
        // The start runs on its own thread because its callback blocks.
        new Thread(suite::start).start();
        starting.await();
        Thread stop = new Thread(suite::stop);
        stop.start();
        // A stop thread still alive after 2 s means stop waited on the blocked start.
        stop.join(2000);
        boolean heldUp = stop.isAlive();
        // The start callback is released before the assert, so its thread ends even when the test
        // fails.
        answered.countDown();
        assertTrue(!heldUp);
    }

    @Test
    public void aNullValueDoesNotCutTheStoredResultsShort() {
        // The suite is built directly and never run. It only serves as a container to insert.
        TestSuite suite = new TestSuite(TestSuite.ScheduleType.MANUAL, new Date(), new Date());
        TestResult result = new TestResult("neutralitygeneral");
        result.setTimeTestBegan(System.currentTimeMillis());
        result.setTimeTestEnded(System.currentTimeMillis());
        for (int i = 0; i < 20; i++) {
            // Even i stores null, so ten nulls alternate with the values 1, 3, …, 19. The same
            // pattern applies to the environment entries.
            result.results.put("key" + i, i % 2 == 0 ? null : (Object) i);
            result.environment.add(new EnvironmentVariable("env" + i, i % 2 == 0 ? null : "v" + i, System.currentTimeMillis()));
        }
        suite.collectedResults.put(result.name, result);
        TestResultDataSource ds = new TestResultDataSource(new MeasurementsSqlHelper(ctx, true));
        TestResult read = ds.readTestSuite(ds.insertNewTestSuite(suite)).collectedResults.get("neutralitygeneral");
        assertEquals(10, read.results.size());
        // The key19 entry comes after nine nulls, so reading it back shows that storing went on
        // past each null.
        assertEquals(19, read.results.get("key19"));
        assertEquals(10, read.environment.size());
    }

    @Test
    public void aSuiteWithAResultThatCannotBeStoredIsReportedUnstored() {
        TestSuite suite = new TestSuite(TestSuite.ScheduleType.MANUAL, new Date(), new Date());
        TestResult result = new TestResult("ping");
        result.location = new Location((String) null);  // the location row needs a provider
        suite.collectedResults.put(result.name, result);
        // The data source returns -1 instead of a row id when a result cannot be inserted.
        assertEquals(-1, new TestResultDataSource(new MeasurementsSqlHelper(ctx, true)).insertNewTestSuite(suite));
    }

    @Test
    public void environmentCollectionMayBeStoppedBeforeItStartsAndTwice() {
        // The test passes only if none of the start and stop calls in this order throws.
        EnvironmentCollector collector = new EnvironmentCollector(ctx, EnvironmentCollector.CollectModes.COLLECT_ONCE, 0, 0, 0);
        collector.stopCollecting();
        collector.startCollecting();
        collector.stopCollecting();
        collector.stopCollecting();
    }
}
