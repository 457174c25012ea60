package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Pings each target in turn and names the one with the lowest average round trip as
 * "closest_target"; targets that do not answer are left out.
 */
public class ClosestTargetPingTest extends BaseTest {

	private final List<String> targets = new ArrayList<String>();
	private int count = 3;
	private int timeout = 5 * 1000000;
	private String closest;

	public ClosestTargetPingTest(Context context) {
		super(context);
	}

	public void setTarget(String target) {
		targets.add(target);
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Per target, in microseconds as PingTest takes it.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void execute() {
		start();
		int best = Integer.MAX_VALUE;
		for (String target : targets) {
			PingTest ping = new PingTest(context);
			ping.setTarget(target);
			ping.setCount(count);
			ping.setTimeout(timeout);
			ping.execute();
			int avg = (Integer) ping.getResults(true).get(PingTest.JSON_PING_VALUE_MS_AVG);
			if (avg >= 0 && avg < best) {
				best = avg;
				closest = target;
			}
		}
		finish();
	}

	@Override
	public boolean isReady() {
		return !targets.isEmpty();
	}

	@Override
	public int getNetUsage() {
		return 0;
	}

	@Override
	public boolean isSuccessful() {
		return closest != null;
	}

	@Override
	public boolean isProgressAvailable() {
		return false;
	}

	@Override
	public int getProgress() {
		return 0;
	}

	@Override
	protected void populateResults(boolean isTestFinished) {
		if (closest != null) resultsMap.put("closest_target", closest);
	}

	@Override
	public boolean atteptToStop() {
		return false;
	}
}
