/*
 * Gathers environment readings by running three collectors (network, phone identity and resources)
 * on a background thread, and returns a location from LastKnownLocation on request.
 * startCollecting clears earlier results and starts the thread. In COLLECT_ONCE mode the thread
 * calls each collector once and appends its variables to the shared list; any other mode only
 * waits until interrupted. stopCollecting interrupts and joins the thread, and resumeCollecting
 * starts a new thread only after a stop, without clearing the results.
 */
package ec.europa.eu.smartmonitor.imlib.environment;

import android.content.Context;
import android.location.Location;

import ec.europa.eu.smartmonitor.imlib.environment.collectors.BaseDataCollector;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.NetworkDataCollector;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.PhoneIdentityDataCollector;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.ResourceCollector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnvironmentCollector {

    private Thread collectorThread;
    private ArrayList<EnvironmentVariable> collected = new ArrayList<EnvironmentVariable>();
    /**
     * Default only; the constructor always overwrites it with its argument.
     */
    private CollectModes collectMode = CollectModes.COLLECT_ONCE;
    private List<BaseDataCollector> collectors = new ArrayList<>();
    private LastKnownLocation locationData;

    public EnvironmentCollector(Context context, CollectModes collectMode, long rxInLastSecond, long txInLastSecond,
            long millisec) {
        this.collectMode = collectMode;
        collectors.add(new NetworkDataCollector(context));
        collectors.add(new PhoneIdentityDataCollector(context));
        // Only the resource collector gets the traffic counters and interval; the order of these
        // adds is the order in which results are appended by collect.
        collectors.add(new ResourceCollector(context, rxInLastSecond, txInLastSecond, millisec));
        locationData = new LastKnownLocation(context);
    }

    public synchronized void startCollecting() {
        collected.clear();
        startCollectorThread();
    }

    private void startCollectorThread(){
        collectorThread = new Thread() {
            @Override
            public void run() {
                switch (collectMode) {
                    case COLLECT_ONCE:
                        collect();
                        break;
                    default:
                        // Modes other than COLLECT_ONCE gather nothing; the loop spins until
                        // stopCollecting interrupts the thread.
                        while (!isInterrupted())
                            ;
                }
            }
        };
        collectorThread.start();
    }

    public synchronized void stopCollecting() {

        // check if fetching is running (none before the first start or after a stop)
        if (collectorThread != null && collectorThread.isAlive()) {
            collectorThread.interrupt();
            try {
                collectorThread.join();
            } catch (InterruptedException e) {
            }
        }

        // Clearing the reference, even when the thread had already finished, is what lets
        // resumeCollecting start a thread again.
        collectorThread = null;
    }

    public synchronized void resumeCollecting() {

        // restart only if collecting was stopped
        if (collectorThread == null)
            startCollectorThread();

    }

    public List<EnvironmentVariable> getCollectedData() {
        // Returns a copy, so callers iterate over a snapshot rather than the list the collector
        // thread appends to.
        return new ArrayList<EnvironmentVariable>(collected);
    }

    private void collect() {
        for (BaseDataCollector dc : collectors) {
            collected.addAll(dc.collect());
        }
    }

    public Location getBestAvailableLocation() {
        return locationData.getLocation();
    }

    public EnvironmentVariable getEnvironmentVariable(String name) {
        for (EnvironmentVariable ev : collected) {
            if (ev.getName().equals(name))
                return ev;
        }
        return null;
    }

    public enum CollectModes {
        COLLECT_ONCE, COLLECT_AT_START_AND_END, COLLECT_PERIODICALLY;
    }
}
