/*
 * onStartService fetches the platform services, creates and saves a MeasureSession and applies the
 * moderator's configuration. Only then does it register the broadcast receiver and the phone
 * listener, because every listener reads configuration and the location listener writes into
 * session. Callbacks keep lastStrength, lastServiceState and lastLocation current and push each
 * change through send; onReceiveMessage answers client requests from the same fields and passes
 * any other message to the speed-test helper. Telephony strengths and Wi-Fi scan results become
 * measure objects that all go through store, which needs an accepted fix and spaces out repeat
 * measures of one source. onStopService removes the same registrations before stopping the
 * session.
 */
package ec.europa.eu.smartmonitor.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.common.service.AbstractService;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.measures.Measure;
import ec.europa.eu.smartmonitor.measures.MeasureLocation;
import ec.europa.eu.smartmonitor.measures.MeasureSession;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.rest.DeviceAuthParameters;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;
import ec.europa.eu.smartmonitor.utils.PlatformSpecificImplementationFactory;
import ec.europa.eu.smartmonitor.utils.TestHelper;
import ec.europa.eu.smartmonitor.utils.base.LocationUpdateRequester;

import java.util.ArrayList;
import java.util.List;

/**
 * Background monitor: answers and pushes the radio, Wi-Fi and Bluetooth state to the bound screens,
 * and stores cell and Wi-Fi measures with their location in a measuring session, as the moderator's
 * monitoring configuration allows.
 */
public class SignalMonitorService extends AbstractService implements ISignalMonitoringMessages {

    private static final String LOG_TAG = "SignalMonitorService";

    private TelephonyManager tm;
    private WifiManager wm;
    private ModeratorManagerSingleton moderator;
    /**
     * Replaced on every applyConfiguration call and read by every listener, so it must be assigned
     * before any listener is registered.
     */
    private MonitoringServiceConfiguration configuration;
    private LocationUpdateRequester locationRequester;
    private MeasureSession session;
    /**
     * Latest fix that met the required precision; while it is null, store keeps nothing and
     * storeWifiMeasures returns early.
     */
    private Location lastLocation;
    /**
     * These two fields hold the latest values from the phone listener, so onReceiveMessage can
     * answer a client at any time; before the first callback they are null, and null is pushed as
     * is.
     */
    private SignalStrength lastStrength;
    private ServiceState lastServiceState;
    private final Handler handler = new Handler();
    private final TestHelper.OneShotTest speedTest = new TestHelper.OneShotTest(this) {
        @Override
        protected void send(Message msg) {
            SignalMonitorService.this.send(msg);
        }
    };

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Strength is always kept and pushed so screens stay live; only the store depends on
            // the telephony setting.
            lastStrength = signalStrength;
            push(MSG_TELEPHONY_STRENGTH, 0, signalStrength);
            if (configuration.isTelephonyEnabled()) {
                storeTelephonyMeasure(signalStrength);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            lastServiceState = serviceState;
            push(MSG_TELEPHONY_STATE, tm.getNetworkType(), serviceState);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A precision of zero or less accepts any fix; otherwise the accuracy must be within
            // it, e.g. precision 50 keeps a 30 m fix and drops an 80 m one, leaving lastLocation
            // unchanged.
            int precision = configuration.getRequiredPrecision();
            if (precision <= 0 || location.getAccuracy() <= precision) {
                lastLocation = location;
                // The session is saved only when updateMinMaxLocation returns true, so not every
                // accepted fix causes a write.
                if (session.updateMinMaxLocation(location)) {
                    session.SaveSession();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable wifiScan = new Runnable() {
        @Override
        public void run() {
            wm.startScan();
            // Reposts itself, so scans repeat until applyConfiguration or onStopService removes
            // it; the 1000L multiplier keeps the math in long, e.g. an interval of 30 gives 30000
            // ms.
            handler.postDelayed(this, configuration.getWifiScanInterval() * 1000L);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // getScanResults can return null; the null is still pushed to clients, but
                // measures are stored only from a non-null list and only when Wi-Fi monitoring is
                // enabled.
                List<ScanResult> results = wm.getScanResults();
                push(MSG_WIFI_SCAN, 0, results);
                if (configuration.isWifiEnabled() && results != null) {
                    storeWifiMeasures(results);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                push(MSG_WIFI_STATE, wm.getWifiState(), null);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                pushWifiInfo();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                pushBluetooth();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing scale counts as 100. The percentage uses integer division, e.g. level
                // 45 of scale 50 gives 90, and level 1 of 3 gives 33.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                moderator.batteryIsChanged(100 * level / scale, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
                        intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1), level, scale,
                        intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                moderator.deviceIsInCharge(Intent.ACTION_POWER_CONNECTED.equals(action));
            } else if (SmartMonitorConstants.INTENT_CONFIGURATION_CHANGED.equals(action)) {
                // Reloads the moderator's parameters, then re-reads the configuration and redoes
                // the location and scan setup from it.
                moderator.reloadTuningParameters();
                applyConfiguration();
            }
        }
    };

    @Override
    public void onStartService() {
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        moderator = ModeratorManagerSingleton.Instance(getApplicationContext(), false, false);
        locationRequester = PlatformSpecificImplementationFactory.getLocationUpdateRequester(
                (LocationManager) getSystemService(Context.LOCATION_SERVICE), this);
        DeviceAuthParameters device = new DeviceAuthParameters(this);
        // The session is built and saved before applyConfiguration, since the location updates
        // requested there call into it.
        session = new MeasureSession(SessionDataSource.getInstance(), device.getDeviceId(), getPackageName(),
                device.getApplicationVersion(), tm.getNetworkCountryIso(), tm.getNetworkOperator(),
                tm.getNetworkOperatorName(), -1, System.currentTimeMillis(), -1, true);
        session.SaveSession();
        // Runs before the receiver and the phone listener are registered, so configuration is not
        // null when they fire.
        applyConfiguration();
        // One filter carries eight actions. ACTION_BATTERY_CHANGED is a sticky broadcast, so
        // registering delivers the current battery state to the receiver right away.
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        for (String action : new String[]{WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.NETWORK_STATE_CHANGED_ACTION,
                BluetoothAdapter.ACTION_STATE_CHANGED, Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, SmartMonitorConstants.INTENT_CONFIGURATION_CHANGED}) {
            filter.addAction(action);
        }
        registerReceiver(receiver, filter);
        tm.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    public void onStopService() {
        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(receiver);
        handler.removeCallbacks(wifiScan);
        locationRequester.stopLocationUpdates(locationListener);
        try {
            session.Stop();
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error stopping session", e);
        }
    }

    /** Reads the monitoring configuration and applies its location mode and Wi-Fi scan timing. */
    private void applyConfiguration() {
        configuration = moderator.getMonitoringConfiguration();
        // Called at start and on each configuration broadcast; updates are stopped first so each
        // call begins with no registration of locationListener.
        locationRequester.stopLocationUpdates(locationListener);
        int type = configuration.getLocationType();
        long minTime = configuration.getLocationMinTime();
        long minDistance = configuration.getLocationMinDistance();
        // Passive mode uses the requester's passive request, and no-location mode requests nothing
        // and leaves updates stopped. Every other type requests by criteria: fine accuracy for the
        // fine-grain mode and coarse for any other.
        if (type == SmartMonitorConstants.LOCATION_MODE_PASSIVE) {
            locationRequester.requestPassiveLocationUpdates(minTime, minDistance, locationListener);
        } else if (type != SmartMonitorConstants.LOCATION_MODE_NO_LOCATION) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(type == SmartMonitorConstants.LOCATION_MODE_ACTIVE_FINEGRAIN
                    ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
            locationRequester.requestLocationUpdates(minTime, minDistance, criteria, locationListener, this);
        }
        // Any pending scan is cancelled first so only one scan chain runs, and none runs unless
        // Wi-Fi and Wi-Fi scans are both enabled.
        handler.removeCallbacks(wifiScan);
        if (configuration.isWifiEnabled() && configuration.isWifiScanEnabled()) {
            handler.postDelayed(wifiScan, configuration.getWifiScanInitialDelay() * 1000L);
        }
    }

    @Override
    public void onReceiveMessage(Message msg) {
        switch (msg.what) {
            case MSG_WIFI_INFO:
                pushWifiInfo();
                break;
            case MSG_WIFI_STATE:
                push(MSG_WIFI_STATE, wm.getWifiState(), null);
                break;
            case MSG_WIFI_SCAN:
                push(MSG_WIFI_SCAN, 0, wm.getScanResults());
                break;
            case MSG_TELEPHONY_STRENGTH:
                push(MSG_TELEPHONY_STRENGTH, 0, lastStrength);
                break;
            case MSG_TELEPHONY_STATE:
                push(MSG_TELEPHONY_STATE, tm.getNetworkType(), lastServiceState);
                break;
            case MSG_BT_STATE:
            case MSG_BT_DEVICES:
                pushBluetooth();
                break;
            // speed test messages
            default:
                speedTest.handleMessage(msg);
                break;
        }
    }

    private void push(int what, int arg1, Object obj) {
        send(Message.obtain(null, what, arg1, 0, obj));
    }

    private void pushWifiInfo() {
        WifiInfo info = wm.getConnectionInfo();
        // getConnectionInfo reports network id -1 when no network is connected, and clients then
        // receive null instead of the WifiInfo.
        push(MSG_WIFI_INFO, 0, info != null && info.getNetworkId() != -1 ? info : null);
    }

    private void pushBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the state is BT_STATE_NO_BT_ADAPTER, and the device list below comes
        // out empty but is still pushed.
        push(MSG_BT_STATE, 0, adapter == null ? BT_STATE_NO_BT_ADAPTER : adapter.getState());
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        try {
            devices.addAll(adapter.getBondedDevices());
        } catch (Exception e) {
            // no adapter or no permission: no paired device to show
        }
        push(MSG_BT_DEVICES, 0, devices);
    }

    private void storeTelephonyMeasure(SignalStrength ss) {
        StrenghTelephonyMeasure st = new StrenghTelephonyMeasure();
        st.setNetworkType(tm.getNetworkType());
        st.setCdma(!ss.isGsm());
        st.setGsmSignalStrenght(ss.getGsmSignalStrength());
        st.setGsmBitErrorRate(ss.getGsmBitErrorRate());
        st.setCdmaDbm(ss.getCdmaDbm());
        st.setCdmaEcIo(ss.getCdmaEcio());
        st.setEvdoDbm(ss.getEvdoDbm());
        st.setEvdoEcIo(ss.getEvdoEcio());
        st.setEvdoSnr(ss.getEvdoSnr());
        // Index 0 of the helper's result feeds the dBm value and index 2 the strength code.
        int[] info = TelephonyHelper.getStrenghtInfo(this, ss);
        st.setStrenghtInDBm(info[0]);
        st.setSignalStrenghCode(info[2]);
        // The newer per-cell strength is used only when it is an LTE reading; any other kind adds
        // nothing.
        CellSignalStrength cell = TelephonyHelper.getNewApiSignalStrength(this);
        if (cell instanceof CellSignalStrengthLte) {
            // GSM ASU is 99 on LTE, so the bar is the serving cell's level.
            st.forceStrenghBarLevel(info[2]);
            st.setLteSignalStrengh(cell.getAsuLevel());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                st.setLteRsrp(((CellSignalStrengthLte) cell).getRsrp());
                st.setLteCqi(((CellSignalStrengthLte) cell).getCqi());
            }
        }
        st.setIsRoaming(tm.isNetworkRoaming());
        // The source is built even with no fix yet; store then returns without adding anything.
        store(session.createTelephonySource(lastLocation, Long.MAX_VALUE, tm, this), st, MSG_SERVICE_REGISTER_TEL);
    }

    private void storeWifiMeasures(List<ScanResult> results) {
        long precision = configuration.getRequiredPrecisionForWifiDistance();
        // Wi-Fi measures need a fix and, when the precision is positive, one no less accurate than
        // it; e.g. precision 20 with a 35 m fix stores none of the results.
        if (lastLocation == null || (precision > 0 && lastLocation.getAccuracy() > precision)) {
            return;
        }
        WifiInfo info = wm.getConnectionInfo();
        for (ScanResult r : results) {
            StrenghWiFiMeasure st = new StrenghWiFiMeasure();
            st.setStrenghtInRssi(r.level);
            st.setFrequency(r.frequency);
            // Link speed comes from the current connection, so only the scan result whose BSSID
            // matches it gets one; a null BSSID is skipped before equals.
            if (info != null && r.BSSID != null && r.BSSID.equals(info.getBSSID())) {
                st.setLinkSpeed(info.getLinkSpeed());
            }
            // Each result becomes its own source and passes through store separately, so each gets
            // its own time gate.
            store(session.createWifiSource(lastLocation, Long.MAX_VALUE, r.BSSID, r.SSID, r.capabilities), st,
                    MSG_SERVICE_REGISTER_WIFI);
        }
    }

    /**
     * Stores one measure of the source at the last accepted fix, unless the source was measured less
     * than the configured minimum time ago, then tells the clients (MSG_SERVICE_REGISTER_MEASURE, kind in arg1).
     */
    private void store(ISignalSource source, IStrenghMeasure strength, int kind) {
        if (lastLocation == null) {
            return;
        }
        try {
            // AddSource returns the source to measure; a negative id ends the call with nothing
            // added or pushed.
            ISignalSource stored = session.AddSource(source);
            if (stored.getSourceId() < 0) {
                return;
            }
            long now = System.currentTimeMillis();
            IMeasure last = stored.getLastMeasure();
            // The gate compares milliseconds, e.g. a minimum of 60000 with the last measure 30000
            // ms ago skips this one; a source with no measure yet passes.
            if (last != null && now - last.getTime() < configuration.getMinimumTimeForSameSource()) {
                return;
            }
            Measure m = new Measure(now, Long.MAX_VALUE);
            m.setLocationInfo(new MeasureLocation(lastLocation));
            m.setStrengh(strength);
            stored.addMeasure(m);
            push(MSG_SERVICE_REGISTER_MEASURE, kind, null);
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error storing measure", e);
        }
    }
}
