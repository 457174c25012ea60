/*
 * Runs a repeating speed-test loop and shows its progress. Each round runs a suite with the single
 * "closesttargetping" test; when it completes, targetTestSuiteEvents starts a second suite (ping,
 * download, upload, neutrality) aimed at the target it found. testSuiteEvents then stores the
 * finished suite, lists it, adds the download bytes to usedBytes and calls
 * rescheduleTestWithUpdate, whose CountDownTimer calls runTest again. The stopTest and isIdle
 * flags, usedBytes and numberOfTests are shared by all these callbacks. SetSettings must be called
 * before the first round, because runTest and the header read settings without a null check.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.adapters.ExtremeTestListAdapter;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.helpers.NetworkHelper;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.imlib.TestRunner;
import ec.europa.eu.smartmonitor.imlib.config.ScheduleConfig;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.dao.TestResultDataSource;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.HttpTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.GetNetworkInformationResponse;
import ec.europa.eu.smartmonitor.services.ISignalMonitoringMessages;
import ec.europa.eu.smartmonitor.utils.ExtremeTestSettings;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;
import ec.europa.eu.smartmonitor.utils.TestHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Almost every UI change is posted to the fragment's view or to a TextView, so callbacks from the
 * test suites can call these helpers from any thread; a helper does nothing when the view is gone.
 */
public class ExtremeTestRunnerFragment extends ServiceConnectedFragment {
    protected final String LOG_TAG = ExtremeTestRunnerFragment.class
            .getSimpleName();
    private GraphSpeedFragment graphFragment;
    private ExtremeTestListAdapter adapter;

    /**
     * Countdown between rounds; rescheduleTest replaces it with a new timer each time and stopTest
     * cancels the current one.
     */
    private CountDownTimer timer;

    /**
     * Counts rounds started by runTest, including one that stops at the byte limit; it appears in
     * the header and is the id of each row in the history list.
     */
    int numberOfTests = 0;
    /**
     * Download bytes summed over rounds; always compared in whole megabytes by integer division by
     * 1048576, e.g. 5,500,000 bytes counts as 5.
     */
    int usedBytes = 0;
    private ExtremeTestSettings settings;

    private TextView txPing;
    private TextView txDownload;
    private TextView txUpload;

    /**
     * Last value written by updateSpeedValue; a repeated nonzero value is not written again.
     */
    private int lastSpeedValue;

    /**
     * True until the delayed start in startTest runs, and again after stopTest; onResume only
     * starts a loop when it is true, and onTestSuiteEnded only reschedules when it is false.
     */
    private boolean isIdle = true;

    /**
     * Measurement suite of the current round; onCreateView and onDestroyView stop it.
     */
    private TestSuite internetTests;
    /**
     * Loaded again in every round, then replaced by a copy aimed at the closest target.
     */
    private ScheduleConfig testConfiguration = null;
    /**
     * Once set by stopTest it blocks runTest, the timer's next round and the start of the
     * measurement suite; only onCreateView clears it.
     */
    private boolean stopTest = false;
    /**
     * Stored-measure counters driven by service messages; unlike the test counters, onCreateView
     * does not reset them.
     */
    private int numOfCellMeasures = 0;
    private int numOfWifiMeasures = 0;

    public ExtremeTestRunnerFragment() {

    }

    /**
     * Must be called before the view is created, so onViewCreated can set the progress bar
     * maximum, and before any round runs.
     */
    public void SetSettings(ExtremeTestSettings settings) {
        this.settings = settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_extreme_running, container, false);

        // The speed graph is a child fragment; later code uses chart 1 for download and chart 2
        // for upload in reset and setProgress.
        FragmentTransaction fragTransaction = getChildFragmentManager()
                .beginTransaction();
        this.graphFragment = new GraphSpeedFragment();
        this.graphFragment.setHeightfactor(2.1);
        this.graphFragment.setShowDetail(false);
        fragTransaction.add(R.id.ss_graph_placeholder, graphFragment);
        fragTransaction.commit();

        txPing = (TextView) v.findViewById(R.id.extreme_runner_ping_value);
        txDownload = (TextView) v.findViewById(R.id.extreme_runner_dwnload_value);
        txUpload = (TextView) v.findViewById(R.id.extreme_runner_upload_value);

        ListView listView = (ListView) v.findViewById(R.id.extreme_test_history);

        adapter = new ExtremeTestListAdapter(getActivity());
        listView.setAdapter(adapter);

        // A new view restarts the header at zero and clears stopTest, so a loop stopped in an
        // earlier view can run again.
        numberOfTests = 0;
        usedBytes = 0;
        stopTest = false;

        // A suite left over from a previous view must not keep reporting into the new one.
        if (internetTests != null) {
            internetTests.stop();
        }

        // Zero is always written by updateSpeedValue, whatever lastSpeedValue holds, so all three
        // values start visible.
        updatePingValue(0);
        updateSpeedValue(txDownload, 0);
        updateSpeedValue(txUpload, 0);

        return v;
    }

    /**
     * Cancels the pending countdown and sets the flags that make runTest, the timer's onFinish and
     * the target callback do nothing. A suite already running is not stopped here. Continuous mode
     * of the moderator is cancelled only while an activity is attached.
     */
    public void stopTest() {
        if (timer != null) {
            timer.cancel();
        }
        stopTest = true;
        isIdle = true;

        if (getActivity() != null)
            ModeratorManagerSingleton.Instance(getActivity().getApplicationContext(), false, false).cancelContinuousMode();
    }

    /**
     * Shows the header and hides the status box at once, then runs the first round 500 ms later on
     * the view's queue. Without a view nothing is scheduled and isIdle stays true.
     */
    public void startTest() {
        updateHeader();
        setStatusVisibility(false);
        View view = getView();
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isIdle = false;
                    runTest();
                }
            }, 500);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // graphFragment is reset and set to null before stopTest; the graph updates posted in
        // updateSpeedValueFromResult and onTestStarted check it for null.
        this.graphFragment.reset(1);
        graphFragment = null;
        stopTest();
        // stopTest only cancels the timer and sets flags, so the running measurement suite is
        // stopped here.
        if (internetTests != null) {
            internetTests.stop();
        }
    }

    @Override
    protected void initializeFragmentContents(View parent, Activity activity) {
    }

    @Override
    protected String identifyThis() {
        return ExtremeTestRunnerFragment.class.getName();
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            // Only stored-measure messages are handled. A telephony or a Wi-Fi arg1 each bumps a
            // counter and shows it; other values are ignored.
            case ISignalMonitoringMessages.MSG_SERVICE_REGISTER_MEASURE:
                switch (msg.arg1) {
                    case ISignalMonitoringMessages.MSG_SERVICE_REGISTER_TEL:
                        // Pre-increment, so the first stored cell measure shows 1.
                        this.updateNumOfCellMeasures(++numOfCellMeasures);
                        break;
                    case ISignalMonitoringMessages.MSG_SERVICE_REGISTER_WIFI:
                        this.updateNumOfWifiMeasures(++numOfWifiMeasures);
                        break;
                }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A loop already running leaves isIdle false, so returning to the fragment does not start
        // a second one. After stopTest the stopTest flag stays set until onCreateView, so a resume
        // then logs the event and refreshes the header but runs no round.
        if (isIdle) {
            DeviceAuthParameters devParams = new DeviceAuthParameters(getActivity());
            Answers.getInstance().logCustom(new CustomEvent("Speed test")
                    .putCustomAttribute("InstanceId", devParams.getDeviceId())
                    .putCustomAttribute("Continuous", "YES"));
            startTest();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            final ProgressBar prgBar = (ProgressBar) view.findViewById(R.id.extreme_progress_bar);
            if (prgBar != null && this.settings != null) {
                // The bar counts in megabytes, matching the progress that updateProgressBar sets
                // from usedBytes.
                prgBar.setMax(settings.MaximumTransferBytes);
                updateProgressBar();
            }
        }
    }


    /**
     * Does nothing once stopTest is set. Otherwise it counts the round, then either ends the loop
     * at the byte limit or checks connectivity and starts the closest-target suite; every failure
     * path reschedules, so the loop continues.
     */
    private void runTest() {
        if (!stopTest) {
            numberOfTests++;

            updateHeader();
            setStatusVisibility(false);

            // Example: a limit of 50 and usedBytes of 52,428,800 gives 50 >= 50, so the loop ends;
            // updateCountDown(-1) shows the no-more-tests text.
            if ((usedBytes / (1024 * 1024)) >= settings.MaximumTransferBytes) {
                updateStatus(true, getString(R.string.extreme_lasttest_bytes));
                setStatusVisibility(true);
                updateCountDown(-1L);

                stopTest();
            } else {
                // The moderator gets twice the round interval in milliseconds, e.g.
                // IntervalInMinutes 5 gives 600,000.
                ModeratorManagerSingleton.Instance(getActivity().getApplicationContext(), false, false).setContinuousMode(settings.IntervalInMinutes * 2 * 60 * 1000);

                // First any internet connection is required, then a connected network of a type
                // allowed by the settings; each failure shows an error status and waits for the
                // next round.
                if (NetworkHelper.isConnectedToInternet(getActivity())) {
                    if (isNetworkEnabled(settings, getActivity().getApplicationContext())) {

                        try {

                            updatePingValue(0);
                            updateSpeedValue(txDownload, 0);
                            updateSpeedValue(txUpload, 0);

                            View view = getView();
                            if (view != null) {
                                // Loading the configuration and starting the suite run on the
                                // view's thread; any exception there reschedules with the warning
                                // text and its message.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (graphFragment != null) {
                                                graphFragment.reset(1);
                                            }
                                            testConfiguration = TestHelper.loadTestConfig(Functional.Instance(getActivity()).getConfiguration(), getString(R.string.speed_test_server_tag));
                                            List<String> testsToRun = new ArrayList<String>();
                                            // This suite runs only the target search;
                                            // targetTestSuiteEvents.onTestCompleted starts the
                                            // measurements.
                                            testsToRun.add("closesttargetping");
                                            TestSuite findTargetForinternetTests = new TestSuite(testsToRun, testConfiguration, getActivity(), targetTestSuiteEvents);
                                            findTargetForinternetTests.start();
                                        } catch (Exception e) {
                                            rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_warn) + " " + e.getMessage(), true);
                                            SmartDebugUtils.printMessage(getActivity(), "initInternetTests failure: " + e.getMessage());
                                        }
                                    }
                                });
                            } else {
                                // No view means nothing is rescheduled, so the loop ends here.
                                SmartDebugUtils.printMessage(getActivity(), "View unavailable");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_invalid_network), true);
                    }
                } else {

                    rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_no_network), true);
                }
            }
        }
    }

    /**
     * Scans every network and returns true at the first connected one whose type is allowed:
     * mobile only when TelephonyHelper classes its subtype as the 3G or 4G string and that
     * generation is enabled, Wi-Fi when UseWifi is set. Any other mobile class or network type is
     * skipped; with no match, or no connectivity service or network list, the result is false.
     */
    public boolean isNetworkEnabled(ExtremeTestSettings settings, Context appctx) {
        boolean enabled = false;
        ConnectivityManager connectivity = (ConnectivityManager) appctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo anInfo : info) {
                    int netType = anInfo.getType();
                    int netSubType = anInfo.getSubtype();
                    if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                        if (netType == ConnectivityManager.TYPE_MOBILE && TelephonyHelper.getMobileNetworkClass(appctx, netSubType).equals(getString(R.string.connectivity_supertype_3G)) && settings.Use3G) {
                            return true;
                        } else if (netType == ConnectivityManager.TYPE_MOBILE && TelephonyHelper.getMobileNetworkClass(appctx, netSubType).equals(getString(R.string.connectivity_supertype_4G)) && settings.Use4G) {
                            return true;
                        } else if (netType == ConnectivityManager.TYPE_WIFI && settings.UseWifi) {
                            return true;
                        }
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * Callbacks of the target-search suite; its completion hands over to the measurement suite.
     */
    private TestSuite.TestSuiteEvents targetTestSuiteEvents = new TestSuite.TestSuiteEvents() {
        @Override
        public void onTestSuiteStopped(TestRunner currentStopedTest, TestResult partialResult) {
            // A stopped suite ends the whole loop, not just the round.
            stopTest();
        }

        @Override
        public void onTestSuiteEnded(TestSuite suite) {

        }

        @Override
        public void onTestStarted(TestRunner startedTest) {
            try {
                updateCurrentOperation(getString(R.string.extreme_current_nearest));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressChangedForCurrentTest(TestRunner currentTest, int newProgressPercent, Map<String, Object> partialResults) {

        }

        @Override
        public void onTestCompleted(TestRunner completedTest, TestResult result) {
            try {
                // The "closest_target" result is shown in the status and passed to
                // setupTestsTargets to aim all four tests at that target. A missing key or any
                // other exception lands in the catch and reschedules.
                if (!stopTest) {
                    if (getActivity() != null) {
                        updateCurrentOperation(String.format(getString(R.string.extreme_current_starting_speed), result.results.get("closest_target").toString()));

                        List<String> testsToRun = new ArrayList<String>();
                        testsToRun.add("ping");
                        testsToRun.add("downstreamthroughput");
                        testsToRun.add("upstreamthroughput");
                        testsToRun.add("neutralitygeneral");

                        testConfiguration = TestHelper.setupTestsTargets(Functional.Instance(getActivity()).getConfiguration(), testConfiguration, result.results.get("closest_target").toString(), getString(R.string.speed_test_server_tag));

                        internetTests = new TestSuite(testsToRun, testConfiguration, getActivity(), testSuiteEvents);
                        internetTests.start();
                    }
                }
            } catch (Exception e) {
                rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_closest_err), true);
            }
        }

        @Override
        public void onTestUnableToStart(TestRunner problematicTest) {
            //unable to find the closest server, reschedule
            rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_closest_err), true);
        }
    };

    /**
     * Callbacks of the measurement suite: per-test labels and values, then storage, byte counting
     * and rescheduling when the suite ends.
     */
    private TestSuite.TestSuiteEvents testSuiteEvents = new TestSuite.TestSuiteEvents() {
        // Kept across the tests of a suite; if the lookup in onTestStarted returns null, the
        // address from an earlier test is reused.
        private String externalIp = null;

        @Override
        public void onTestSuiteStopped(TestRunner currentStopedTest, TestResult partialResult) {
            stopTest();
        }

        // Stores the suite in the measurements database, adds it to the history list under the
        // round number and shows the idle text before counting bytes.
        @Override
        public void onTestSuiteEnded(TestSuite suite) {
            try {
                Context ctx = getActivity().getApplicationContext();
                TestResultDataSource internetDS = new TestResultDataSource(new MeasurementsSqlHelper(ctx, ConfigurationHelper.isApplicationRunningInTest(ctx)));
                internetDS.insertNewTestSuite(suite);
                addTestToList(numberOfTests, suite);
                updateCurrentOperation(getString(R.string.extreme_current_exec_idle));

                // Only the download result adds to usedBytes, warm-up and transfer alike; e.g.
                // 1,000,000 warm-up plus 9,000,000 transfer bytes adds 10,000,000, which shows as
                // 9 MB.
                if (suite != null && suite.collectedResults != null) {
                    if (suite.collectedResults.containsKey("downstreamthroughput")) {
                        TestResult result = suite.collectedResults.get("downstreamthroughput");
                        String key = HttpTest.buildResultMapKey("warmup_bytes", true);
                        if (result.results != null && result.results.containsKey(key)) {
                            usedBytes += (Integer) result.results.get(key);
                        }
                        key = HttpTest.buildResultMapKey("transfer_bytes", true);
                        if (result.results != null && result.results.containsKey(key)) {
                            usedBytes += (Integer) result.results.get(key);
                        }
                        updateHeader();

                        // At the limit it returns before rescheduling, so no timer starts and the
                        // loop ends.
                        if ((usedBytes / (1024 * 1024)) >= settings.MaximumTransferBytes) {
                            updateStatus(true, getString(R.string.extreme_lasttest_bytes));
                            updateCountDown(-1L);
                            return;
                        }
                    }
                }
                // After stopTest, isIdle is true and no new countdown starts.
                if (!isIdle)
                    rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_ok), false);
            } catch (Exception e) {
                rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_ok), false);
            }
        }

        @Override
        public void onTestStarted(TestRunner startedTest) {
            GetNetworkInformationResponse netinfo = Functional.Instance(getActivity()).GetNetworkInformation();
            if (netinfo != null) {
                externalIp = (netinfo.reportedip != null && netinfo.reportedip.length() > 0) ? netinfo.reportedip : netinfo.useraddress;
            }

            if (externalIp == null) {
                externalIp = "0.0.0.0";
            }

            startedTest.AddEnvironmentVariable(new EnvironmentVariable("external_ipaddress", externalIp, System.currentTimeMillis()));
            startedTest.AddResult("external_ipaddress", externalIp);

            // Shows which test runs; an upload start also clears chart 2 on the graph's thread.
            if (startedTest.getTestType().equals("downstreamthroughput")) {
                updateCurrentOperation(getString(R.string.extreme_current_exec_download));
            } else if (startedTest.getTestType().equals("upstreamthroughput")) {
                updateCurrentOperation(getString(R.string.extreme_current_exec_upload));
                if (graphFragment != null && graphFragment.getView() != null) {
                    graphFragment.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (graphFragment != null) {
                                graphFragment.reset(2);
                            }
                        }
                    });
                }
            } else if (startedTest.getTestType().equals("ping")) {
                updateCurrentOperation(getString(R.string.extreme_current_exec_ping));
            } else if (startedTest.getTestType().equals("neutralitygeneral")) {
                updateCurrentOperation(getString(R.string.extreme_current_exec_neutrality));
            }
        }

        // Only called for the two throughput types: download writes txDownload and chart 1, upload
        // writes txUpload and chart 2. The bytes-per-second key depends on the direction, and the
        // TextView only changes when that key is present. The posted runnable checks graphFragment
        // again, because onDestroyView may null it after the post.
        private void updateSpeedValueFromResult(final int newProgressPercent, TestRunner test, final Map<String, Object> results) {
            TextView text = null;
            boolean isDownload = false;
            if (test.getTestType().equals("downstreamthroughput")) {
                text = txDownload;
                isDownload = true;
            } else if (test.getTestType().equals("upstreamthroughput")) {
                text = txUpload;
                isDownload = false;
            }

            final int chart = isDownload ? 1 : 2;

            String key = HttpTest.buildResultMapKey("bytes_sec", isDownload);
            if (results.containsKey(key)) {
                int bytesPerSecond = (Integer) results.get(key);
                updateSpeedValue(text, bytesPerSecond);
            }

            if (graphFragment != null && graphFragment.getView() != null) {
                graphFragment.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (graphFragment != null) {
                            graphFragment.setProgress(chart, newProgressPercent, results);
                        }
                    }
                });
            }
        }

        @Override
        public void onTestCompleted(TestRunner completedTest, TestResult result) {

            // A finished ping shows its average in ms when the result has "ping_avg_ms".
            if (completedTest.getTestType().equals("ping")) {
                if (result.results.containsKey("ping_avg_ms")) {
                    updatePingValue((Integer) result.results.get("ping_avg_ms"));
                }
            } else if (completedTest.getTestType().equals("downstreamthroughput") ||
                    completedTest.getTestType().equals("upstreamthroughput")) {
                //We don't really know the progress, we just send a value to show that it has finished
                updateSpeedValueFromResult(100, completedTest, result.results);
            }
        }

        @Override
        public void onProgressChangedForCurrentTest(TestRunner currentTest, int newProgressPercent, Map<String, Object> partialResults) {
            if (currentTest.getTestType().equals("downstreamthroughput") ||
                    currentTest.getTestType().equals("upstreamthroughput")) {
                updateSpeedValueFromResult(newProgressPercent, currentTest, partialResults);
            } else if (currentTest.getTestType().equals("ping")) {
                // While the ping test runs the value shows 0.
                updatePingValue(0);
            }
        }

        @Override
        public void onTestUnableToStart(TestRunner problematicTest) {
            // A test that cannot start ends the round with a warning and the loop waits for the
            // next one.
            rescheduleTestWithUpdate(getString(R.string.extreme_lasttest_warn), true);
        }
    };

    /**
     * Waits IntervalInMinutes, e.g. 5 gives 300,000 ms, updating the countdown every second, then
     * runs the next round unless stopTest is set. Each call creates a new timer in the field, so
     * stopTest can cancel only the latest one.
     */
    private void rescheduleTest() {
        timer = new CountDownTimer((settings.IntervalInMinutes * 60) * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                updateCountDown(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                updateCountDown(0);

                if (!stopTest)
                    ExtremeTestRunnerFragment.this.runTest();
            }
        };

        timer.start();
    }

    /**
     * Shows the status and posts rescheduleTest to the view, so the CountDownTimer is created and
     * delivers its ticks on the view's thread. Without a view, no countdown starts and the loop
     * ends.
     */
    private void rescheduleTestWithUpdate(String lastStatus, boolean error) {
        try {
            updateStatus(error, lastStatus);
            setStatusVisibility(true);
            if (getView() != null) {
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        rescheduleTest();
                    }
                });
            }
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error rescheduling task: " + e.getMessage(), e);
            updateStatus(true, "Error rescheduling task");
        }
    }

    /**
     * Posting to the TextView lets callers on any thread change its text.
     */
    private void updateProgressValue(final TextView txView, final String text) {
        if (txView != null) {
            txView.post(new Runnable() {
                @Override
                public void run() {
                    txView.setText(text);
                }
            });
        }
    }

    /**
     * Converts bytes per second to megabits per second with at most two decimals, e.g. 1,234,567
     * B/s gives 9.876536, shown as "9.88". One field serves both the download and the upload
     * value.
     */
    private void updateSpeedValue(final TextView txView, final int speedInBps) {
        if (lastSpeedValue != speedInBps || speedInBps == 0) {
            lastSpeedValue = speedInBps;
            double speedInMbps = (speedInBps * 8.0) / 1000000.0;
            DecimalFormat speedBeautifier = new DecimalFormat("##.##");

            final String SPEED_UNIT = getString(R.string.testspeed_units_mBps);

            updateProgressValue(txView, speedBeautifier.format(speedInMbps) + SPEED_UNIT);
        }
    }

    /**
     * Progress is usedBytes in whole megabytes, the same unit as the bar's maximum.
     */
    private void updateProgressBar() {
        View view = getView();
        if (view != null) {
            ProgressBar prgBar = (ProgressBar) view.findViewById(R.id.extreme_progress_bar);
            if (prgBar != null) {
                prgBar.setProgress(usedBytes / (1024 * 1024));
            }
        }
    }

    /**
     * A negative value shows the timeout text; zero and above show the number with the millisecond
     * unit.
     */
    private void updatePingValue(final int millisec) {
        if (millisec >= 0) {
            final String PING_UNIT = getString(R.string.millisec_units);

            updateProgressValue(txPing, String.valueOf(millisec) + PING_UNIT);
        } else {
            updateProgressValue(txPing, getString(R.string.extreme_ping_timeout));
        }
    }

    /**
     * The count is captured when posted, so each message shows its own value.
     */
    private void updateNumOfWifiMeasures(final int measures) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView text = (TextView) v.findViewById(R.id.extreme_runner_wifi_value);
                    if (text != null) {
                        text.setText(String.valueOf(measures));
                    }
                }
            });
        }
    }

    private void updateNumOfCellMeasures(final int measures) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView text = (TextView) v.findViewById(R.id.extreme_runner_cell_value);
                    if (text != null) {
                        text.setText(String.valueOf(measures));
                    }
                }
            });
        }
    }

    /**
     * INVISIBLE keeps the box's space in the layout, so other views do not shift when it appears.
     */
    private void setStatusVisibility(final boolean visible) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = (LinearLayout) v.findViewById(R.id.extreme_status_box);
                    if (layout != null) {
                        layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The error flag only chooses the colour: warning colour for errors, correct colour otherwise.
     */
    private void updateStatus(final boolean error, final String message) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView txLastStatus = (TextView) v.findViewById(R.id.extreme_status_laststatus);
                    if (txLastStatus != null) {
                        if (error) {
                            txLastStatus.setTextColor(getResources().getColor(R.color.default_warning_color));
                        } else {
                            txLastStatus.setTextColor(getResources().getColor(R.color.default_correct_color));
                        }
                        txLastStatus.setText(message);
                    }
                }
            });
        }
    }

    /**
     * The header shows rounds, megabytes used and the limit, read when the runnable runs rather
     * than when it is posted, and refreshes the progress bar in the same step.
     */
    private void updateHeader() {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView txHeader = (TextView) v.findViewById(R.id.extreme_runner_progress_label);
                    if (txHeader != null) {
                        txHeader.setText(String.format(getString(R.string.extreme_header_text), numberOfTests, usedBytes / (1024 * 1024), settings.MaximumTransferBytes));
                    }
                    updateProgressBar();
                }
            });
        }
    }

    private void updateCurrentOperation(final String text) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView txCurrentOp = (TextView) v.findViewById(R.id.extreme_runner_progress_current_operation);
                    if (txCurrentOp != null) {
                        txCurrentOp.setText(text);
                    }
                }
            });

        }
    }

    /**
     * The adapter is changed only on the view's thread and notified right after.
     */
    private void addTestToList(final int id, final TestSuite ts) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    adapter.addTestSuite(id, ts);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A negative value shows the no-more-tests text. Otherwise e.g. 125 seconds gives 2 minutes
     * and 125 % 120 = 5 seconds, "02:05"; under a minute the seconds are shown as they are.
     */
    private void updateCountDown(final long seconds) {
        final View v = getView();
        if (v != null) {
            v.post(new Runnable() {
                @Override
                public void run() {
                    TextView txCntDown = (TextView) v.findViewById(R.id.extreme_status_countdown);
                    if (txCntDown != null) {
                        if (seconds < 0) {
                            txCntDown.setText(getString(R.string.extreme_countdown_nomore_tests));
                        } else {
                            int minutesDisplay = (int) (seconds / 60);
                            int secondsDisplay = (int) seconds;
                            if (minutesDisplay > 0) {
                                secondsDisplay = (int) (seconds % (minutesDisplay * 60));
                            }
                            txCntDown.setText(getString(R.string.extreme_countdown_label) + " " + String.format("%02d:%02d", minutesDisplay, secondsDisplay));
                        }
                    }

                }
            });
        }
    }
}
