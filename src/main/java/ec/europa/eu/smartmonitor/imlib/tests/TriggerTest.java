/*
 * Implements BaseTest with no behaviour. run(), execute() and populateResults do nothing, and
 * every query reports not ready, not successful, no progress and zero network usage; a stop
 * attempt returns false.
 */
package ec.europa.eu.smartmonitor.imlib.tests;

import android.content.Context;

public class TriggerTest extends BaseTest {

    public TriggerTest(Context context) {
        super(context);
    }

    @Override
    public void run() {

    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public int getNetUsage() {
        return 0;
    }

    @Override
    public boolean isSuccessful() {
        return false;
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
        //mandatory because of parent, class not suitable for tests
    }

    @Override
    public boolean atteptToStop() {
        return false;
    }

    @Override
    public void execute() {
        // do nothing
    }
}
