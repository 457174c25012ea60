package ec.europa.eu.smartmonitor.imlib;

import android.annotation.SuppressLint;
import android.content.Context;

import ec.europa.eu.smartmonitor.imlib.config.TestDescription;
import ec.europa.eu.smartmonitor.imlib.environment.EnvironmentCollector;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.BaseTest;
import ec.europa.eu.smartmonitor.imlib.tests.TestFactory;
import ec.europa.eu.smartmonitor.imlib.util.OtherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a test based on the test configuration. Also gives ways for the user to interact
 * with the test by.. stopping it when needed.
 */
public class TestRunner extends Thread {

	/**
	 * The minimum time between progress updates.
	 */
	private final static int UPDATE_PROGRESS_PERIOD_MS = 200;
	
	/**
	 * Hard limit on the polling loop, measured from the start of run.
	 */
	private final static long MAXIMUM_DURATION_FOR_A_TEST = 60 * 1000; 
	
	private TestDescription testDescription;
	private BaseTest test;
	private EventsCallback eventsCallback;
	private EnvironmentCollector envCollector;
	private int lastProgress = -1;
	
	private TestResult testResult;
	private Context context;

	private List<EnvironmentVariable> additionalEnvironment;
	private Map<String, Object> additionalResults;
	
	private Thread testThread;
	/**
	 * Stays true unless a timeout copies the test's own setting.
	 */
	private boolean interruptedMeansFailed = true;
	
	
	public boolean isInterruptedMeansFailed() {
		return interruptedMeansFailed;
	}

	public TestRunner(TestDescription td, EventsCallback eventsCallback,
			EnvironmentCollector envCollector, Context context) throws Exception {

		if (td == null)
			throw new Exception("Could not create " + this.getClass().getSimpleName() + " because "
					+ TestDescription.class.getSimpleName() + " argument is null.");

		if (eventsCallback == null)
			throw new Exception("Could not create " + this.getClass().getSimpleName() + " because "
					+ EventsCallback.class.getSimpleName() + " argument is null.");

		if (envCollector == null)
			throw new Exception("Could not create " + this.getClass().getSimpleName() + " because "
					+ EnvironmentCollector.class.getSimpleName() + " argument is null.");

		this.testDescription = td;
		this.eventsCallback = eventsCallback;
		this.envCollector = envCollector;
		this.testResult = new TestResult(td.type);
		// The test is built here so ignoreFailure can be read from it before run starts.
		this.test = TestFactory.create(this.testDescription.type,
				this.testDescription.params, context);
		
		this.testResult.ignoreFailure = test.getContinueIfFails();
		this.context = context;
	}

	/**
	 * Constructs the test runner with an environment collector that collects once.
	 * @param td
	 * @param eventsCallback
	 * @param context
	 * @param rxInLastSecond
	 * @param txInLastSecond
	 * @param millisec
	 * @throws Exception
	 */
	
	public TestRunner(TestDescription td, EventsCallback eventsCallback, Context context, 
			long rxInLastSecond, long txInLastSecond, long millisec)
			throws Exception {
		
		// Uses a collector that gathers once, seeded with the given rx, tx and millisec values.
		this (	td, 
				eventsCallback, 
				new EnvironmentCollector(
						context,	
						EnvironmentCollector.CollectModes.COLLECT_ONCE,
						rxInLastSecond,
						txInLastSecond,
						millisec), 
				context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// A null test produces no results, but onTestCompleted still fires.
		if (test != null) {
			final long startTime = System.currentTimeMillis();
			
			this.testResult.setTimeTestBegan(startTime);
			// Location is read before environment collection starts.
			this.testResult.location = envCollector.getBestAvailableLocation();

			// ENVIRONMENT START
			envCollector.startCollecting();

			// TEST START
			
			testThread = new Thread() {
				@Override
				public void run() {					
					test.execute();
				}
			};
			// The test runs on its own thread so this one can report progress and enforce the time
			// limit.
			testThread.start();
			
			while (!isInterrupted()) {
				try {
					// Waits up to one poll period and returns at once when the test ends.
					testThread.join(UPDATE_PROGRESS_PERIOD_MS);
					if (!testThread.isAlive()) 
						break;
				} catch (InterruptedException e) {
					// join cleared the flag: set it again so a stop request ends the loop
					interrupt();
				}
				//testThread has not finished
				if (test.isProgressAvailable()) {
					int currentProgress = test.getProgress();
					// Reported only on change. lastProgress starts at -1, so the first value
					// always goes out.
					if (currentProgress != lastProgress) {
						lastProgress = currentProgress;
						// addExtraResults writes the IP key into this map itself, so its returned
						// copy is not needed here.
						Map<String, Object> partialResults = test.getResults(false);
						//add extra results for better logging
						addExtraResults(partialResults);
						
						// Extra results replace the test's own values on equal keys.
						if(additionalResults != null && partialResults != null && additionalResults.size() > 0)
							partialResults.putAll(additionalResults);
						
						eventsCallback.onProgressChanged(currentProgress, partialResults);
					}
				}
				
				// On timeout the test thread is interrupted, results are finalized and
				// onTestInterrupted fires, then the self-interrupt ends the loop. Results are
				// finalized again below, and onTestCompleted also fires with a later end time.
				if (System.currentTimeMillis() - startTime > MAXIMUM_DURATION_FOR_A_TEST) {
					testThread.interrupt();
					interruptedMeansFailed = test.interruptedMeansFailed();
					this.testResult.setTimeTestEnded(System.currentTimeMillis());
					finalizeTestResults();
					eventsCallback.onTestInterrupted(testResult);
					interrupt();
				}
			}
			
			finalizeTestResults();
		}
		
		//this runs whether or not the test object is ready
		this.testResult.setTimeTestEnded(System.currentTimeMillis());
		// Fires on every path, including a null test and a timeout.
		eventsCallback.onTestCompleted(testResult);
	}

	private void finalizeTestResults() {
		// ENVIRONMENT END
		this.testResult.environment = this.envCollector.getCollectedData();
		
		// Extra variables are appended after the collected ones.
		if(additionalEnvironment != null && additionalEnvironment.size() > 0)
			this.testResult.environment.addAll(additionalEnvironment);
		
		// TEST END
		this.testResult.results = addExtraResults(this.test.getResults(true));
		
		if(additionalResults != null && additionalResults.size() > 0)
			this.testResult.results.putAll(additionalResults);
		
		this.testResult.isSuccessful = this.test.isSuccessful();
		
		OtherUtils.logDebugDetailedTestInfo(context, "TEST_RUNNER", testDescription.displayName, "END", null);
	}
	
	public void AddEnvironmentVariable(EnvironmentVariable env)
	{
		if(additionalEnvironment == null)
			additionalEnvironment = new ArrayList<EnvironmentVariable>();
		
		additionalEnvironment.add(env);
	}
	
	public void AddEnvironmentVariables(List<EnvironmentVariable> envs)
	{
		if(additionalEnvironment == null)
			additionalEnvironment = new ArrayList<EnvironmentVariable>();
		
		additionalEnvironment.addAll(envs);
	}

	public void AddResult(String key, Object value) {
		if(additionalResults == null)
			additionalResults = new HashMap<String, Object>();
		
		// A later value for the same key replaces the earlier one.
		additionalResults.put(key, value);
	}
	
	/**
	 * Halts the execution of this <code>TestRunner</code> instance by interrupting its thread.
	 * @return	The result of the test that was stopped, or null if it could not be stopped.
	 */
	public TestResult attemptToStop() {
		// Only a live runner whose test agrees to stop is stopped; otherwise this returns null.
		// Joining after both interrupts means the returned result has passed through run's
		// completion.
		if (this.isAlive()) {
			if (this.test.atteptToStop()) {
				try {
					testThread.interrupt();
					
					this.interrupt();
					this.join();
				} catch(Exception ex) {
				}
				
				return this.testResult;
			}
		}

		return null;
	}
	
	public String getTestType(){
		return this.testDescription.type;
	}
	
	/**
	 * Fills device_ipaddress from the ip variable, else from gateway. Any failure, such as a
	 * missing or non-string value, is ignored. The key goes into the given map, which must be a
	 * HashMap, and a shallow copy is returned. toLowerCase uses the default locale.
	 */
	@SuppressLint("DefaultLocale")
	private Map<String, Object> addExtraResults(final Map<String, Object> results) {
	
		// add the device IP from the environment when the results lack it
		if(!results.containsKey("device_ipaddress")){
			try {
				final String deviceIp = ((String) envCollector.getEnvironmentVariable("ip").getValue()).toLowerCase();
				results.put("device_ipaddress", deviceIp);
			} catch (Exception ex) {}
		}

		// otherwise fall back to the gateway environment variable
		if(!results.containsKey("device_ipaddress")){
			try {
				final String deviceIp = ((String) envCollector.getEnvironmentVariable("gateway").getValue()).toLowerCase();
				results.put("device_ipaddress", deviceIp);
			} catch (Exception ex) {}
		}
		
		return (Map<String, Object>) ((HashMap<String, Object>) results).clone();
	}

	/**
	 * Callback detailing the current progress of the test and, if it completed,
	 * the results.
	 */
	public interface EventsCallback {
		/**
		 * All three are called on the runner thread.
		 */
		void onProgressChanged(int progress, Map<String, Object> partialResults);
		void onTestCompleted(TestResult result);
		void onTestInterrupted(TestResult result);
	}
}
