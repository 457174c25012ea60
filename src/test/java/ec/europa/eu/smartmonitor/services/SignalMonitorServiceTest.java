/*
 * Drives the real monitor service through Robolectric's shadow phone, Wi-Fi and location feeds,
 * then reads back what SessionDataSource stored. Each test starts monitoring through monitorAt,
 * which starts the service, binds the app and delivers a GPS fix. Every feed step ends by idling
 * the main looper, because the service's listeners and broadcast receivers run as work posted to
 * that thread. The first test also collects the messages the service pushes to the app and changes
 * the configuration. The third test works on the store and content provider directly, without the
 * service.
 */
package ec.europa.eu.smartmonitor.services;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ec.europa.eu.smartmonitor.beans.SensorBean;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.common.service.IApplicationBindedToService;
import ec.europa.eu.smartmonitor.common.utils.FileUtils;
import ec.europa.eu.smartmonitor.db.MeasureProvider;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasureSession;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.measures.Measure;
import ec.europa.eu.smartmonitor.measures.MeasureSession;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.measures.TelephonySource;
import ec.europa.eu.smartmonitor.measures.WifiSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: background monitoring stores located cell and Wi-Fi measures, tells the screens, follows its configuration. */
@RunWith(RobolectricTestRunner.class)
public class SignalMonitorServiceTest {

    /**
     * The phone shadow and the shared GSM strength belong to each test instance. The -89 RSSI is
     * used both in the cell list and in every signal() push.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private final CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();

    private static void idle() {
        // Runs the tasks that are due now on the main looper. Delayed tasks wait until the clock
        // is advanced, as with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signal() {
        // A SignalStrength holding only the shared GSM strength is pushed to the phone shadow. The
        // idle call then lets the service's listener handle it.
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(gsm)).build());
        idle();
    }

    /** The app starts monitoring and the phone gets a location fix. */
    private void monitorAt(long time) {
        // The binder must be registered before the app's bindService call, so the service is
        // started first.
        MonitorService.start(app);
        ((IApplicationBindedToService) app).initiateConnectionToService();
        // Idling delivers the service connection to the app before the fix arrives.
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.81);
        fix.setLongitude(8.63);
        fix.setAccuracy(10);
        fix.setTime(time);
        // The fix goes to the location listeners registered at that point, and its time is the one
        // passed in.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    @Test
    public void storesLocatedCellAndWifiMeasuresAndFollowsConfiguration() throws Exception {
        // Operator, network type, cells and scan results are all set before monitorAt, so they
        // exist when monitoring begins. The session later reports "22201", and the MCC "222" is
        // read back as 222.
        phone.setNetworkOperator("22201");
        phone.setNetworkOperatorName("Tel Net");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        phone.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoGsmBuilder.newBuilder().setCellSignalStrength(gsm)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4242).setLac(17).setMcc("222").setMnc("01").build())
                .build()));
        // The scan result has one access point at -60 with frequency 2437. It is only read once
        // the scan broadcast below is sent.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Lab", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -60, 2437)));
        // Lower bound for the stored measure and session times checked below.
        long start = System.currentTimeMillis();

        monitorAt(start);
        final List<Message> pushed = new ArrayList<Message>();
        ((IApplicationBindedToService) app).getServiceManager().addServiceMessagesReceiver(m -> pushed.add(Message.obtain(m)));
        signal();
        // The scan-results broadcast makes the service read the shadow's scan list, and the idle
        // call lets the receiver run.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        SessionDataSource db = SessionDataSource.getInstance();
        List<IMeasure> cell = db.getAllGsmMeasures();
        assertEquals(1, cell.size());
        assertEquals(45.81, cell.get(0).getLocationInfo().getLatitude(), 1e-9);
        assertEquals(8.63, cell.get(0).getLocationInfo().getLongitude(), 1e-9);
        assertEquals(-89, cell.get(0).getStrengh().getStrenghtInDBm());
        // The -89 RSSI comes back as -89 dBm with bar level 4.
        assertEquals(4, ((StrenghTelephonyMeasure) cell.get(0).getStrengh()).getStrenghtBarLevel());
        assertTrue(cell.get(0).getTime() >= start);
        List<IMeasure> wifi = db.getAllWifiMeasures();
        assertEquals(1, wifi.size());
        assertEquals(-60, wifi.get(0).getStrengh().getStrenghtInDBm());
        assertEquals(45.81, wifi.get(0).getLocationInfo().getLatitude(), 1e-9);
        int cells = 0, aps = 0;
        // Sources that are not TelephonySource are cast to WifiSource. The two counts below
        // require exactly one of each.
        for (ISignalSource s : db.getAllSourcesToSend().values()) {
            if (s instanceof TelephonySource) {
                cells++;
                assertEquals(4242, ((TelephonySource) s).getCid());
                assertEquals(222, ((TelephonySource) s).getMcc());
            } else {
                aps++;
                assertEquals("00:11:22:33:44:55", ((WifiSource) s).getBssid());
            }
        }
        assertEquals(1, cells);
        assertEquals(1, aps);
        List<IMeasureSession> sessions = db.getAllSession();
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).getSessionState());  // running
        assertTrue(sessions.get(0).getBeginningTimeSession() >= start);
        assertEquals("22201", sessions.get(0).getNetworkOperator());
        List<Integer> kinds = new ArrayList<Integer>();
        for (Message m : pushed) {
            // Collects arg1 of every message whose what is 300. Both 301 and 302 must be among
            // them, and the list is printed if the check fails.
            if (m.what == 300) kinds.add(m.arg1);
        }
        assertTrue(kinds.toString(), kinds.contains(301) && kinds.contains(302));

        // The user turns cell monitoring off: the moderator's broadcast makes the service apply it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SmartMonitorConstants.SP_KEY_ESMPARS_TELEPHONE_ENABLED_USER, false).commit();
        // The configuration-changed broadcast is sent after the preference is committed, so the
        // new value is read when the broadcast is handled.
        app.sendBroadcast(new Intent(SmartMonitorConstants.INTENT_CONFIGURATION_CHANGED));
        // Advances the main looper's clock by 61 seconds so delayed work from the broadcast also
        // runs before the next signal.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        signal();
        // The count is still 1, so the signal pushed after the change added no cell measure.
        assertEquals(1, db.getAllGsmMeasures().size());
    }

    /** An LTE cell, without a GSM/UMTS cid or ASU, is stored as a source of its own with the serving cell's level, RSRP and CQI. */
    @Test
    public void lteCellIsStoredWithItsLevelRsrpAndCqi() throws Exception {
        // An RSRP of -95 and a CQI of 9 are set on the LTE strength, and the same object is used
        // for the cell list and the pushed signal.
        CellSignalStrengthLte lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setCqi(9).build();
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setCellSignalStrength(lte)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(777).setTac(5).setMcc("222").setMnc("01").build()).build()));
        // The network type and the LTE cell list are set before monitoring starts.
        monitorAt(System.currentTimeMillis());
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(lte)).build());
        idle();

        SessionDataSource db = SessionDataSource.getInstance();
        StrenghTelephonyMeasure stored = (StrenghTelephonyMeasure) db.getAllGsmMeasures().get(0).getStrengh();
        assertEquals(-95, stored.getStrenghtInDBm());
        // An RSRP of -95 gives bar level 3.
        assertEquals(3, stored.getStrenghtBarLevel());  // what upload and export send
        assertEquals(-95, stored.getLteRsrp());
        assertEquals(9, stored.getLteCqi());
        // The first stored source is the LTE cell, read by its CI of 777.
        ISignalSource cell = db.getAllSourcesToSend().values().iterator().next();
        assertEquals(777, ((TelephonySource) cell).getLteCi());
    }

    /** The store keeps what it is given: database files in place on a later start, times, sensors, rows by id. */
    @Test
    public void storeKeepsWhatItIsGiven() throws Exception {
        // External storage is reported as mounted, so the file paths built below are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Creating the provider runs its onCreate once before the old database file exists.
        Robolectric.setupContentProvider(MeasureProvider.class);
        File old = new File(FileUtils.getPreviousReleaseDbPath("net-measurements.db"));
        assertTrue(old.createNewFile());
        // A second provider start with the file in place must leave it where it is.
        Robolectric.setupContentProvider(MeasureProvider.class);  // a later start moves nothing
        assertTrue(old.exists());

        SessionDataSource db = SessionDataSource.getInstance();
        MeasureSession session = new MeasureSession(db, "dev", "app", "1", "it", "22201", "Tel Net", -1, 1000L, -1, true);
        session.SaveSession();
        assertEquals(1000L, db.getSessionById(session.getSessionId()).getBeginningTimeSession());
        // A source can be created without a location, and it has no last measure until one is
        // added.
        ISignalSource ap = session.AddSource(session.createWifiSource(null, Long.MAX_VALUE, "00:11:22:33:44:55", "Lab", "[ESS]"));
        assertNull(ap.getLastMeasure());
        // The second constructor value, 1500, is stored and comes back from the database as the
        // GPS time difference.
        Measure m = new Measure(2000L, 1500L);
        m.setStrengh(new StrenghWiFiMeasure());
        ap.addMeasure(m);
        assertSame(m, ap.getLastMeasure());
        assertEquals(1500L, db.getMeasures(ap.getSourceId()).get(0).getGpsTimeDifference());

        SensorBean sensor = new SensorBean();
        sensor.setType(Sensor.TYPE_PRESSURE);
        sensor.setName("Barometer");
        db.createNewSensor(sensor);
        assertEquals("Barometer", db.getSensorByType(Sensor.TYPE_PRESSURE).getName());

        // a condition with OR on one session's URI reaches that session alone
        new MeasureSession(db, "dev", "app", "1", "it", "22201", "Tel Net", -1, 3000L, -1, true).SaveSession();
        assertEquals(1, app.getContentResolver().delete(ContentUris.withAppendedId(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI,
                session.getSessionId()), "isSessionSended = 0 OR isSessionSended = 1", null));
    }
}
