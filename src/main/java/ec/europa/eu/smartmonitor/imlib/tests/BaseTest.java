package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every test a TestRunner runs: execute() does the work on the runner's test thread,
 * getResults hands out a copy of the result map filled by populateResults.
 */
public abstract class BaseTest implements Runnable {

	protected Context context;
	protected Map<String, Object> resultsMap = new HashMap<String, Object>();
	protected volatile boolean finished;
	protected String error;

	public BaseTest(Context context) {
		this.context = context;
	}

	protected void start() {
		finished = false;
	}

	protected void finish() {
		finished = true;
	}

	protected void setError(String error) {
		this.error = error;
	}

	public abstract boolean isReady();

	public abstract int getNetUsage();

	public abstract boolean isSuccessful();

	public abstract boolean isProgressAvailable();

	public abstract int getProgress();

	protected abstract void populateResults(boolean isTestFinished);

	public abstract boolean atteptToStop();

	public abstract void execute();

	@Override
	public void run() {
		execute();
	}

	public boolean getContinueIfFails() {
		return true;
	}

	public boolean interruptedMeansFailed() {
		return true;
	}

	/**
	 * A fresh HashMap each call, so the caller may change it while the test keeps running.
	 */
	public synchronized Map<String, Object> getResults(boolean finished) {
		populateResults(finished);
		return new HashMap<String, Object>(resultsMap);
	}
}
