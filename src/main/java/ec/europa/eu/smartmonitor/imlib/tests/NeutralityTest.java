/*
 * Abstract base for neutrality tests that fixes several BaseTest hooks: a stop attempt returns
 * false, progress is unavailable and reads zero, network usage is zero, the test is always ready,
 * and success comes from a private flag. It also keeps a test-type string through a getter and
 * setter.
 */
package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

public abstract class NeutralityTest extends BaseTest {

	public static final String JSON_NEUTRALITY_ERROR = "neutrality_error";
	public static final String JSON_RETRY_COUNT = "neutrality_retry_count";

	public static final String JSON_NEUTRALITYTYPE = "neutrality_type";

	private String neutralityTestType;

	private boolean succeded;

	public NeutralityTest(Context context) {
		super(context);
	}

	@Override
	public boolean atteptToStop() {
		return false;
	}

	@Override
	public boolean isSuccessful() {
		return this.succeded;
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
	public boolean isReady() {
		return true;
	}

	@Override
	public int getNetUsage() {
		return 0;
	}

	public String getNeutralityTestType() {
		return neutralityTestType;
	}

	public void setNeutralityTestType(String testType) {
		this.neutralityTestType = testType;
	}
}
