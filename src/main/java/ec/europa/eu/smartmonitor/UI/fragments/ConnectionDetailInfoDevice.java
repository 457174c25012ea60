/*
 * Shows device, build, CPU, battery, memory, uptime and traffic information, and keeps the
 * resource part refreshed. onActivityCreated writes the build and telephony values once and starts
 * a background CPU collection whose results are posted back to the view's thread. It also
 * registers a battery receiver and schedules updateTimerThread on resourceUpdateHandler, and the
 * runnable then reposts itself every 3 seconds. onDestroyView unregisters the receiver, removes
 * the pending runnable and nulls the handler so the loop stops. All view writes go through
 * defaultSetText, which ignores them when no view exists.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ec.europa.eu.smartmonitor.R;
import ec.europa.eu.smartmonitor.common.helpers.BasicCollectorHelper;
import ec.europa.eu.smartmonitor.common.helpers.BatteryCollectorHelper;
import ec.europa.eu.smartmonitor.common.helpers.BatteryInfo;
import ec.europa.eu.smartmonitor.common.helpers.SystemInfoHelper;

import java.text.NumberFormat;
import java.util.Dictionary;
import java.util.Hashtable;

public class ConnectionDetailInfoDevice extends Fragment {

    /**
     * Static nested task, so it holds no reference to the fragment. params[0] must be a
     * ValueReceiver, and collectCPUValues calls that receiver on the background thread.
     */
    private static class CollectCpuInBackground extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            BasicCollectorHelper.ValueReceiver receiver =
                (BasicCollectorHelper.ValueReceiver) params[0];
            SystemInfoHelper.collectCPUValues(receiver);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }

    // updated the resources information
    private Handler resourceUpdateHandler;
    /**
     * Each run collects resource values into a fresh table, writes CPU, memory, uptime and traffic
     * fields, then reposts itself while the handler is set.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            if (getActivity() != null) {
                NumberFormat nf = NumberFormat.getInstance();
                // Hashtable rejects null values, so a null value is stored as an empty string.
                final Dictionary<String, String> resentries = new Hashtable<>();
                SystemInfoHelper.collectResourceValues(getActivity(),
                    new BasicCollectorHelper.ValueReceiver() {
                    @Override
                    public void receiveValue(String name, Object value,
                                             BasicCollectorHelper.CollectorStatus status) {
                        resentries.put(name, value != null ? value.toString() : "");
                    }
                });
                defaultSetText(R.id.txt_device_res_cpuuser_value,
                    resentries.get("res_cpu_user") + "%");
                defaultSetText(R.id.txt_device_res_cpusystem_value,
                    resentries.get("res_cpu_system") + "%");

                // memory information
                long bytes = 0;
                try {
                    // Bytes become KB by integer division, e.g. 3145728 becomes 3072. A missing or
                    // non-integer value leaves 0 and shows " n.a.".
                    bytes = Long.parseLong(resentries.get("res_memory_available")) / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_res_avail_mem_value,
                    bytes > 0 ? (nf.format(bytes) + " KBytes") : " n.a.");
                bytes = 0;
                try {
                    // Same conversion and fallback as for available memory.
                    bytes = Long.parseLong(resentries.get("res_memory_total")) / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_res_total_mem_value,
                    bytes > 0 ? (nf.format(bytes) + " KBytes") : " n.a.");
                // Uptime uses uptimeMillis, which does not count deep sleep. 3725 seconds is shown
                // as "1 Hours, 2 Min, 5 Sec.".
                int secondsUptime = (int) (SystemClock.uptimeMillis() / 1000);
                String displayUptime = String.valueOf(secondsUptime / 3600) + " Hours, "
                    + String.valueOf((secondsUptime % 3600) / 60) + " Min, " +
                    String.valueOf(secondsUptime % 60) + " Sec.";
                defaultSetText(R.id.txt_device_sysuptime_value, displayUptime);
                // wifi information
                bytes = 0;
                try {
                    // Wi-Fi traffic since boot is taken as total bytes minus mobile bytes. With
                    // 5242880 total and 1048576 mobile bytes, it shows 4096 KBytes.
                    bytes = (TrafficStats.getTotalRxBytes()
                        - TrafficStats.getMobileRxBytes()) / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_wifidown_value, nf.format(bytes) + " KBytes");
                bytes = 0;
                try {
                    bytes = (TrafficStats.getTotalTxBytes()
                        - TrafficStats.getMobileTxBytes()) / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_wifiup_value, nf.format(bytes) + " KBytes");

                // cellular information
                bytes = 0;
                try {
                    // Mobile counters are cumulative since boot and converted to KB by integer
                    // division.
                    bytes = TrafficStats.getMobileRxBytes() / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_celldown_value, nf.format(bytes) + " KBytes");
                bytes = 0;
                try {
                    bytes = TrafficStats.getMobileTxBytes() / 1024;
                } catch (Exception ex) { }
                defaultSetText(R.id.txt_device_cellup_value, nf.format(bytes) + " KBytes");
                // relaunch the update
                if (resourceUpdateHandler != null) { // is it initialized
                    // onDestroyView sets the handler to null, so a run after that does not
                    // reschedule and the loop ends.
                    resourceUpdateHandler.postDelayed(this, 3000);
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_detail_device,
            container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get telephony manager info
        TelephonyManager telephonyManager = (TelephonyManager)
            getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        // device information
        defaultSetText(R.id.txt_device_manufacturer_value,
            android.os.Build.MANUFACTURER);
        defaultSetText(R.id.txt_device_brand_value,
            android.os.Build.BRAND);
        defaultSetText(R.id.txt_device_model_value,
            android.os.Build.DEVICE);

        // The device identifier reported by TelephonyManager.
        defaultSetText(R.id.txt_device_imei_value, telephonyManager.getDeviceId());

        // android version
        defaultSetText(R.id.txt_device_android_value,
            Build.VERSION.RELEASE);
        // Bootloader
        defaultSetText(R.id.txt_device_bootloader_value,
            android.os.Build.BOOTLOADER);
        // Build ID
        defaultSetText(R.id.txt_device_buildid_value,
            android.os.Build.ID);
        // Radio version
        defaultSetText(R.id.txt_device_radioserial_value,
            android.os.Build.getRadioVersion());
        // Fingerprint
        defaultSetText(R.id.txt_device_fingerprint_value,
            android.os.Build.FINGERPRINT);

        // CPU information (launch a background task to get that)
        final Dictionary<String, String> cpuentries = new Hashtable<>();
        // CPU entries arrive on the background thread and accumulate in cpuentries. The
        // "cpu_info_ended" marker is not stored; it triggers a post to the view's thread that
        // fills the CPU fields.
        new CollectCpuInBackground().execute(new BasicCollectorHelper.ValueReceiver() {
            @Override
            public void receiveValue(String name, Object value, BasicCollectorHelper.CollectorStatus status) {
                if (name.equals("cpu_info_ended")) {
                    View v = getView();
                    // If the view is gone when collection ends, the collected values are not
                    // shown.
                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                fillCPUInfo(cpuentries);
                            }
                        });
                    }
                } else {
                    cpuentries.put(name, value != null ? value.toString() : "");
                }
            }
        });

        // register the battery receiver
        getActivity().registerReceiver(batteryReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // launch the resource update handler
        if (resourceUpdateHandler == null) {
            // The handler binds to the calling thread's looper and is reused if it already exists.
            resourceUpdateHandler = new Handler();
        }
        // The first refresh runs after 3 seconds; later refreshes are scheduled by the runnable
        // itself.
        resourceUpdateHandler.postDelayed(updateTimerThread, 3000);
    }


    /**
     * The processor count comes from the Java runtime, not from the collected entries; the other
     * fields show whatever the collector stored under each key.
     */
    private void fillCPUInfo(Dictionary<String, String> cpuentries) {
        defaultSetText(R.id.txt_device_cpuname_value,
            cpuentries.get("cpu_name"));
        defaultSetText(R.id.txt_device_cpufreq_value,
            cpuentries.get("cpu_operational_freq") + " MHz");
        defaultSetText(R.id.txt_device_cpumips_value,
            cpuentries.get("cpu_bogomips"));
        defaultSetText(R.id.txt_device_cpunumber_value,
            String.valueOf(Runtime.getRuntime().availableProcessors()));
        defaultSetText(R.id.txt_device_cpucores_value,
            cpuentries.get("cpu_cores"));
        defaultSetText(R.id.txt_device_cpuhardware_value,
            cpuentries.get("cpu_hardware"));
    }

    /**
     * Charging means status CHARGING or FULL, shown as " USB charging.." or " AC charging..",
     * otherwise empty. The level is shown as "<percentage> %".
     */
    protected BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BatteryInfo info = BatteryCollectorHelper.getBatteryInfo(intent);
            boolean isCharging = (info.getStatus()
                == BatteryManager.BATTERY_STATUS_CHARGING
                || info.getStatus() == BatteryManager.BATTERY_STATUS_FULL);
            defaultSetText(R.id.txt_device_batterystatus_value,
                ""
                + (isCharging ?
                    (
                        (info.getUsbCharge() ? " USB " : " AC ") + "charging..") : "")
            );
            defaultSetText(R.id.txt_device_batterylevel_value,
                "" + String.valueOf(info.getBatteryPercentage()) + " %"
            );
        }
    };

    private void defaultSetText(int id, String text) {
        // if its initialized
        TextView view = getView() != null ? (TextView) getView().findViewById(id) : null;
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Pairs with the registration in onActivityCreated and relies on it having run.
        getActivity().unregisterReceiver(batteryReceiver);
        // Removing the queued runnable and nulling the handler both matter: the first drops the
        // pending tick, and the second stops a tick already running from reposting.
        resourceUpdateHandler.removeCallbacks(updateTimerThread);
        resourceUpdateHandler = null;
    }
}
