/*
 * Prepares Robolectric so the app can bind to the real signal monitor service, and can write a
 * sample monitoring session straight into the store. start grants the location and phone-state
 * permissions, clears the moderator singleton, creates the service and registers its binder, so it
 * must run before the app binds. storeSample goes through SessionDataSource: it saves a session,
 * then adds one Wi-Fi source and one cell source, each with one measure built by measure from the
 * same location fix. resetModerator is public so other tests can clear the singleton without
 * starting the service.
 */
package ec.europa.eu.smartmonitor.services;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;
import ec.europa.eu.smartmonitor.measures.Measure;
import ec.europa.eu.smartmonitor.measures.MeasureLocation;
import ec.europa.eu.smartmonitor.measures.MeasureSession;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.measures.TelephonySource;
import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the monitor service: grants the radio permissions, creates the service and hands
 * its binder to the app's bindService calls (made by SmartMonitorApplication.initiateConnectionToService).
 */
public final class MonitorService {

    public static ServiceController<SignalMonitorService> start(Application app) {
        // The permissions are granted before the service is created, so they are already in place
        // when its onCreate runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // Cleared before the service is built, so the moderator is made again against this test's
        // application instead of being reused from an earlier test.
        resetModerator();
        // create() runs only onCreate. The service is not started through onStartCommand here.
        ServiceController<SignalMonitorService> service = Robolectric.buildService(SignalMonitorService.class).create();
        // The binder is registered under the service's component name. A later bindService for
        // that component gets this binder, so this must happen before the app initiates its
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignalMonitorService.class),
                service.get().onBind(new Intent(app, SignalMonitorService.class)));
        // The controller is returned so a caller can drive the rest of the service's lifecycle.
        return service;
    }

    /** Stores what monitoring would have: a session with one Wi-Fi and one cell source, each with one located measure. */
    public static void storeSample(Application app) throws Exception {
        SessionDataSource db = SessionDataSource.getInstance();
        Location loc = new Location("gps");
        loc.setLatitude(45.81);
        loc.setLongitude(8.63);
        loc.setTime(System.currentTimeMillis());
        // The operator code and name are the same as the phone values set in the service test. The
        // session is saved next, before getSessionId is used for the cell source.
        MeasureSession session = new MeasureSession(db, "dev", "app", "1", "it", "22201", "Tel Net", -1, loc.getTime(), -1, true);
        session.SaveSession();
        StrenghWiFiMeasure w = new StrenghWiFiMeasure();
        w.setStrenghtInRssi(-60);
        w.setFrequency(2437);
        // AddSource returns the source it was given, and the measure is attached to that returned
        // source.
        session.AddSource(session.createWifiSource(loc, Long.MAX_VALUE, "00:11:22:33:44:55", "Lab", "[ESS]"))
                .addMeasure(measure(loc, w));
        // The cell source is tied to the saved session's id and to the same data source as the
        // session.
        TelephonySource cell = new TelephonySource(app, loc, Long.MAX_VALUE, session.getSessionId(), -1L, db,
                TelephonyManager.NETWORK_TYPE_EDGE);
        cell.setCid(4242);
        cell.setLac(17);
        StrenghTelephonyMeasure t = new StrenghTelephonyMeasure();
        t.setGsmSignalStrenght(12);
        session.AddSource(cell).addMeasure(measure(loc, t));
    }

    /**
     * Builds a measure whose time is the fix's time. It attaches the fix as location info and the
     * given Wi-Fi or telephony strength.
     */
    private static Measure measure(Location loc, IStrenghMeasure strength) {
        Measure m = new Measure(loc.getTime(), Long.MAX_VALUE);
        m.setLocationInfo(new MeasureLocation(loc));
        m.setStrengh(strength);
        return m;
    }

    /** The moderator is a process singleton: drops a previous test's one, which holds a finished application. */
    public static void resetModerator() {
        try {
            // The singleton is held in the static field _instance, so reflection reaches it by
            // that name.
            Field f = ModeratorManagerSingleton.class.getDeclaredField("_instance");
            f.setAccessible(true);
            // The receiver is null because the field is static, and writing null drops the held
            // instance.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field or a refused access becomes an unchecked error, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
