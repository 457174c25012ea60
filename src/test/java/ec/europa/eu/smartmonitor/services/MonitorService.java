package ec.europa.eu.smartmonitor.services;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import ec.europa.eu.smartmonitor.utils.ModeratorManagerSingleton;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the monitor service: grants the radio permissions, creates the service and hands
 * its binder to the app's bindService calls (made by SmartMonitorApplication.initiateConnectionToService).
 */
public final class MonitorService {

    public static ServiceController<SignalMonitorService> start(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        resetModerator();
        ServiceController<SignalMonitorService> service = Robolectric.buildService(SignalMonitorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SignalMonitorService.class),
                service.get().onBind(new Intent(app, SignalMonitorService.class)));
        return service;
    }

    /** The moderator is a process singleton: drops a previous test's one, which holds a finished application. */
    public static void resetModerator() {
        try {
            Field f = ModeratorManagerSingleton.class.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
