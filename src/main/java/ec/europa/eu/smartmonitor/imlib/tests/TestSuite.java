/*
 * Runs a list of named tests one at a time and reports each step to a TestSuiteEvents listener.
 * start() builds an iterator over the names and calls nextTest(). nextTest() finds each name's
 * description in the schedule config, then builds and starts a TestRunner wired to the shared
 * testCallback. That callback's completion handler stores the result and calls nextTest() again,
 * so tests chain until the names run out or isStopping is set. currentTest and previousTest are
 * shared by these callbacks and the stop thread, and start() must run before stop().
 */
package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;
import android.net.TrafficStats;

import ec.europa.eu.smartmonitor.imlib.TestRunner;
import ec.europa.eu.smartmonitor.imlib.config.ScheduleConfig;
import ec.europa.eu.smartmonitor.imlib.config.TestDescription;
import ec.europa.eu.smartmonitor.imlib.db.tables.ITable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TestSuite {
    public ScheduleType scheduling = ScheduleType.MANUAL;
    /**
     * Keyed by the runner's test type, so a second run of the same type replaces the earlier
     * result.
     */
    public Map<String, TestResult> collectedResults = new HashMap<>();
    private List<String> testNamesSuite;
    private ScheduleConfig testConfiguration;
    private TestSuiteEvents suiteCallback;
    private TestRunner currentTest, previousTest;
    /**
     * Volatile because stop() sets it on the caller's thread while test callbacks and nextTest()
     * read it.
     */
    private volatile boolean isStopping;
    /**
     * Null until start() creates it, and both isAnyTestRunning() and nextTest() dereference it.
     */
    private Iterator<String> remainingTestNames;
    private Context context;
    private String hostName;
    /**
     * Runner and result saved by onTestInterrupted. nextTest() reports them as a completion when
     * the following test throws while starting and its runner does not treat interruption as
     * failure.
     */
    private TestRunner testInterrupted;
    private TestResult resultInterrupted;
    public Date startTime;
    public Date endTime;
    public ITable.RowState state;

    /**
     * Sets only the schedule type and times; the test list, config, context and listener stay
     * null, so start() needs the other constructor.
     */
    public TestSuite(ScheduleType scheduling, Date startTime, Date endTime) {
        this.scheduling = scheduling;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    public TestSuite(List<String> testNamesSuite, ScheduleConfig testConfiguration, Context serviceContext, TestSuiteEvents callback) {
        this.testNamesSuite = testNamesSuite;
        this.testConfiguration = testConfiguration;
        context = serviceContext;
        suiteCallback = callback;
    }

    /**
     * Reads the full list rather than the iterator, so the result does not change mid-run; an
     * empty list throws IndexOutOfBoundsException.
     */
    public String getFirstScheduledTestName() {
        return testNamesSuite.get(0);
    }

    public String getLastScheduledTestName() {
        return testNamesSuite.get(testNamesSuite.size() - 1);
    }

    /**
     * Returns null when no test is running, because calling getTestType on a null currentTest
     * throws and the catch returns null.
     */
    public String getCurrentRunningTestName() {
        try {
            return currentTest.getTestType();
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Synchronized with nextTest(). It resets the stopping flag and restarts from the first name,
     * so a second call replays the whole list.
     */
    public synchronized void start() {
        startTime = new Date();
        isStopping = false;
        remainingTestNames = testNamesSuite.iterator();
        nextTest();

    }

    /**
     * Does nothing once every name has been used and no runner is set. attemptToStop runs on its
     * own thread, outside this monitor. A null partial result reports the stop at once; otherwise
     * the stop is reported later by onTestCompleted, which sees isStopping. Not synchronized: a
     * test start holds the monitor while its callback waits for the server.
     */
    public void stop() {
        if (isAnyTestRunning()) {
            isStopping = true;
            new Thread() {
                @Override
                public void run() {
                    // Read once: the runner's completion may clear currentTest meanwhile.
                    TestRunner runner = currentTest;
                    if (runner != null) {
                        TestResult partialResult = runner.attemptToStop();
                        if (partialResult == null) {
                            endTime = new Date();
                            if (suiteCallback != null) {
                                suiteCallback.onTestSuiteStopped(runner, null);
                            }
                            clearLastTestData();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Keeps the finished runner in previousTest instead of dropping it, so fillResults() and the
     * stop report can still name it after currentTest is cleared. A null currentTest leaves
     * previousTest as it was.
     */
    private void clearLastTestData() {
        if (currentTest != null) {
            previousTest = currentTest;
        }
        currentTest = null;
    }

    /**
     * Does nothing once isStopping is set, so a stop that arrives between tests keeps the next one
     * from starting.
     */
    private synchronized void nextTest() {
        if (!isStopping) {
            clearLastTestData();
            if (remainingTestNames.hasNext()) {
                String testName = remainingTestNames.next();
                TestDescription td = testConfiguration.findTestForType(testName);
                try {
                    // Traffic and time are sampled around a 100 ms sleep, and only the differences
                    // reach the runner. For example, if total received bytes rise by 2048 during
                    // the sleep, the runner is given 2048.
                    long startmilli = System.currentTimeMillis();
                    long startRX = TrafficStats.getTotalRxBytes();
                    long startTX = TrafficStats.getTotalTxBytes();

                    Thread.sleep(100);
                    currentTest = new TestRunner(td, testCallback, context,
                            (TrafficStats.getTotalRxBytes() - startRX), (TrafficStats.getTotalTxBytes() - startTX),
                            ((System.currentTimeMillis() - startmilli)));
                    currentTest.start();
                    suiteCallback.onTestStarted(currentTest);
                } catch (Exception e) {
                    // If the runner was never built, or its runner counts interruption as failure,
                    // the name is reported as unable to start and no later test runs. Otherwise
                    // the saved interrupted result is reported as completed and the suite recurses
                    // to the next name.
                    if (currentTest == null || currentTest.isInterruptedMeansFailed()) {
                        suiteCallback.onTestUnableToStart(currentTest);
                        clearLastTestData();
                    } else {
                        suiteCallback.onTestCompleted(testInterrupted, resultInterrupted);
                        nextTest();
                    }
                }
            } else {
                suiteCallback.onTestSuiteEnded(this);
            }
        }
    }

    /**
     * False after the last test completes, because nextTest() clears currentTest before it finds
     * no names left; stop() then does nothing.
     */
    private boolean isAnyTestRunning() {
        return remainingTestNames.hasNext() || currentTest != null;
    }


    /**
     * Falls back to previousTest when currentTest has already been moved aside. It also records
     * the host name from the result map.
     */
    private TestRunner fillResults(TestResult result) {
        TestRunner runner;
        if (this.currentTest != null) {
            runner = this.currentTest;
        } else {
            runner = previousTest;
        }

        extractHostNameFromOutgoingOrCompletedTest(result.results);
        collectedResults.put(runner.getTestType(), result);
        return runner;
    }

    /**
     * One callback object serves every runner, so its handlers act on the suite's currentTest and
     * previousTest rather than on a runner argument.
     */
    private TestRunner.EventsCallback testCallback = new TestRunner.EventsCallback() {
        @Override
        public void onTestCompleted(TestResult result) {
            endTime = new Date();
            if (isStopping) {
                suiteCallback.onTestSuiteStopped(currentTest != null ? currentTest : previousTest, result);
                clearLastTestData();
            } else {
                suiteCallback.onTestCompleted(fillResults(result), result);
                nextTest();
            }
        }

        @Override
        public void onTestInterrupted(TestResult result) {
            endTime = new Date();
            //kept so they can be reported if the next test fails to start
            testInterrupted = fillResults(result);
            resultInterrupted = result;
        }

        @Override
        public void onProgressChanged(int newProgressPercent, Map<String, Object> partialResults) {
            suiteCallback.onProgressChangedForCurrentTest(currentTest, newProgressPercent, partialResults);
            extractHostNameFromOutgoingOrCompletedTest(partialResults);
        }
    };


    /**
     * Only the first host name found is kept. A map without "target" leaves it null for a later
     * try, and a non-String value is skipped through the caught exception.
     */
    private void extractHostNameFromOutgoingOrCompletedTest(Map<String, Object> someResults) {
        if (hostName == null) {
            //retried the hostname if not retrieved from a previous run
            try {
                hostName = (String) someResults.get("target");
            } catch (ClassCastException cce) {
                //ignored, just hostname is not there
            }
        }
    }

    /**
     * Each constant carries a one-letter code, which toString() returns.
     */
    public enum ScheduleType {
        MANUAL("M"),
        SCHEDULED("S");

        private final String text;

        ScheduleType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
        /**
         * Matches case-insensitively, so "s" gives SCHEDULED; null or any other text throws
         * IllegalArgumentException.
         */
        public static ScheduleType fromString(String text) {
            if (text != null) {
                for (ScheduleType b : ScheduleType.values()) {
                    if (text.equalsIgnoreCase(b.text)) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    /**
     * Start and end callbacks come from inside nextTest(), which holds the suite's monitor while
     * calling them.
     */
    public interface TestSuiteEvents {
        public void onTestStarted(TestRunner test);

        public void onTestCompleted(TestRunner test, TestResult result);

        public void onTestSuiteEnded(TestSuite testSuite);

        public void onTestSuiteStopped(TestRunner lastTestRun, TestResult resultTest);

        public void onTestUnableToStart(TestRunner test);

        public void onProgressChangedForCurrentTest(TestRunner curTest, int newProgressPercent, Map<String, Object> partialResults);
    }
}
