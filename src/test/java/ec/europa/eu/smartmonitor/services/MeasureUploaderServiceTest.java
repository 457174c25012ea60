package ec.europa.eu.smartmonitor.services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

import ec.europa.eu.smartmonitor.LocalServer;
import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;
import ec.europa.eu.smartmonitor.measures.Measure;
import ec.europa.eu.smartmonitor.measures.MeasureLocation;
import ec.europa.eu.smartmonitor.measures.MeasureSession;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.measures.TelephonySource;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.rest.gson.GetMeasurementsResponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: on a connection the uploader sends the stored sources and measures to the server and marks them sent. */
@RunWith(RobolectricTestRunner.class)
public class MeasureUploaderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the system does on a connectivity change: the manifest receiver runs, then the service it started on its worker thread. */
    private void connectivityChanges() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MeasureUploaderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(MeasureUploaderService.class, started).create().get().onStartCommand(started, 0, 1);
    }

    private static Measure measure(Location loc, IStrenghMeasure strength) {
        Measure m = new Measure(loc.getTime(), Long.MAX_VALUE);
        m.setLocationInfo(new MeasureLocation(loc));
        m.setStrengh(strength);
        return m;
    }

    @Test
    public void sendsStoredSourcesAndMeasuresWhenConnectedAndMarksThemSent() throws Exception {
        LocalServer.start(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(SmartMonitorConstants.SP_KEY_ESMPARS_UPLOAD_WARMUP_TIME, 1000).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MonitorService.resetModerator();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        SessionDataSource db = SessionDataSource.getInstance();
        Location loc = new Location("gps");
        loc.setLatitude(45.81);
        loc.setLongitude(8.63);
        loc.setTime(System.currentTimeMillis());
        MeasureSession session = new MeasureSession(db, "dev", "app", "1", "it", "22201", "Tel Net", -1, loc.getTime(), -1, true);
        session.SaveSession();
        StrenghWiFiMeasure w = new StrenghWiFiMeasure();
        w.setStrenghtInRssi(-60);
        w.setFrequency(2437);
        session.AddSource(session.createWifiSource(loc, Long.MAX_VALUE, "00:11:22:33:44:55", "Lab", "[ESS]"))
                .addMeasure(measure(loc, w));
        TelephonySource cell = new TelephonySource(app, loc, Long.MAX_VALUE, session.getSessionId(), -1L, db,
                TelephonyManager.NETWORK_TYPE_EDGE);
        cell.setCid(4242);
        cell.setLac(17);
        StrenghTelephonyMeasure t = new StrenghTelephonyMeasure();
        t.setGsmSignalStrenght(12);
        session.AddSource(cell).addMeasure(measure(loc, t));
        assertEquals(2, db.getAllMeasuresToSend().size());

        connectivityChanges();  // too early: the uploader is still warming up
        Thread.sleep(1100);
        connectivityChanges();
        LocalServer.until(() -> {
            try {
                return db.getAllMeasuresToSend().isEmpty() && db.getAllSourcesToSend().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        final AtomicReference<GetMeasurementsResponse> found = new AtomicReference<GetMeasurementsResponse>();
        Functional.Instance(app).retrieveNearestWifiInfo(45.81, 8.63, 45, 8, 46, 9, found::set, null);
        LocalServer.until(() -> found.get() != null);
        assertEquals(1, found.get().wifi.size());
        assertEquals("Lab", found.get().wifi.get(0).ssid);
        assertEquals(45.81, found.get().wifi.get(0).lat, 1e-6);
    }
}
