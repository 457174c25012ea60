/*
 * Builds a list of environment variables: the system, memory and storage values that
 * SystemInfoHelper reports, then three network-usage entries whose values come from the
 * constructor. Each entry is stamped with the current time when it is added.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import android.content.Context;

import ec.europa.eu.smartmonitor.common.helpers.BasicCollectorHelper;
import ec.europa.eu.smartmonitor.common.helpers.SystemInfoHelper;

import java.util.ArrayList;
import java.util.List;

public class ResourceCollector extends BaseDataCollector {

    public static final String ENV_RESOURCES_NETUSE_TIME = "res_netuse_millisec";
    public static final String ENV_RESOURCES_NETUSE_RX = "res_netuse_rx";
    public static final String ENV_RESOURCES_NETUSE_TX =  "res_netuse_tx";

    private Context context;
    private long rx, tx, milli;

    /**
     * The three counters are stored as given and reported unchanged by every collect call; nothing
     * in this class refreshes them.
     */
    public ResourceCollector(Context context, long rxInLastSecond, long txInLastSecond, long millisec) {
        super(context);
        this.context = context;
        rx = rxInLastSecond;
        tx = txInLastSecond;
        milli = millisec;
    }

    @Override
    public List<EnvironmentVariable> collect() {
        final ArrayList<EnvironmentVariable> collectedVariables = new ArrayList<EnvironmentVariable>();
        //system, memory and storage
        SystemInfoHelper.collectResourceValues(context, new BasicCollectorHelper.ValueReceiver() {
            @Override
            public void receiveValue(String name, Object value,
                                     BasicCollectorHelper.CollectorStatus status) {
                // Values with any status other than CorrectValue are dropped, so only successful
                // readings are kept; the list is final so the anonymous receiver can add to it.
                if (status == BasicCollectorHelper.CollectorStatus.CorrectValue) {
                    collectedVariables.add(
                            new EnvironmentVariable(name, value, System.currentTimeMillis()));
                }
            }
        });

        //network
        try {
            // The network entries come after the resource values, in rx, tx, time order; an
            // exception from one is swallowed so the others are still added.
            collectedVariables.add(
                    new EnvironmentVariable(ENV_RESOURCES_NETUSE_RX, rx, System.currentTimeMillis()));
        }catch (Exception e) { };

        try {
            collectedVariables.add(
                    new EnvironmentVariable(ENV_RESOURCES_NETUSE_TX, tx, System.currentTimeMillis()));
        }catch (Exception e) { };

        try {
            collectedVariables.add(
                    new EnvironmentVariable(ENV_RESOURCES_NETUSE_TIME, milli, System.currentTimeMillis()));
        }catch (Exception e) { }

        return collectedVariables;
    }
}
