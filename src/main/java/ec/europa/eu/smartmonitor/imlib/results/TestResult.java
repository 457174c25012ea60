package ec.europa.eu.smartmonitor.imlib.results;

import android.location.Location;

import ec.europa.eu.smartmonitor.imlib.environment.LastKnownLocation;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestResult {

	/**
	 * What test collected the results
	 */
	public String name;

	/**
	 * When the test started
	 */
	public Date timeTestBegan;

	/**
	 * When the test ended
	 */
	public Date timeTestEnded;

	/**
	 * Success defaults to false until set; toString prints FAILURE then.
	 */
	public boolean isSuccessful;
	public boolean ignoreFailure;

	/**
	 * The states of the system during the time of test execution
	 */
	public List<EnvironmentVariable> environment = new ArrayList<EnvironmentVariable>();

	/**
	 * Results from this test. The results might be as many as many tests were
	 * executed as part of this test
	 */
	public Map<String, Object> results = new HashMap<String, Object>();

	/**
	 * The location
	 */
	public Location location;

	public TestResult(String testName) {
		this.name = testName;
	}

	/**
	 * Takes epoch milliseconds, as java.util.Date(long) expects.
	 */
	public void setTimeTestBegan(long milliseconds) {
		this.timeTestBegan = new Date(milliseconds);
	}

	public void setTimeTestEnded(long milliseconds) {
		this.timeTestEnded = new Date(milliseconds);
	}

	/**
	 * Unset start or end times print as "null".
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();

		sb.append("Test ");
		sb.append(name);
		sb.append(" started @");
		sb.append(timeTestBegan);
		sb.append(" and ended @");
		sb.append(timeTestEnded);
		sb.append(" with ");
		sb.append(isSuccessful ? "SUCCESS" : "FAILURE");
		sb.append("; Location: ");
		sb.append(LastKnownLocation.locationToString(location));
		sb.append("; Results: ");
		// A null results map prints "<empty>".
		if(results == null)
			sb.append("<empty>");
		else
			sb.append(results.toString());
		sb.append("; Env: ");
		// environment is read without a null check, so it must stay non-null; an empty list prints
		// "<empty>".
		if(environment.size() == 0)
			sb.append("<empty>");
		else
			sb.append(environment.toString());

		return sb.toString();
	}
}
