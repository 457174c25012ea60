package ec.europa.eu.smartmonitor;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.rest.Functional;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Tests' access to the stand-in server: one per test JVM, with the app pointed at it. */
public final class LocalServer {
    private static StandInServer server;

    /**
     * Starts the stand-in once, points the app's REST setting at it and drops what a previous test left in
     * the app (the REST client with its token and configuration, the avatar), so the next
     * Functional.Instance(ctx) uses this server.
     */
    public static synchronized StandInServer start(Context ctx) {
        if (server == null) server = StandInServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(SmartMonitorConstants.SP_KEY_ESMPARS_UPLOAD_SERVER, server.url())
                .remove("auth_token").remove("rest_config").commit();
        Object old = reset("ec.europa.eu.smartmonitor.rest.Functional");
        if (old != null) ((RequestQueue) get(Functional.class, old, "queue")).stop();
        reset("ec.europa.eu.smartmonitor.utils.Avatar");
        return server;
    }

    /** Runs the main looper (where volley delivers) and its clock until cond holds, failing after 20 s. */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 20 s");
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object reset(String className) {
        try {
            Field f = Class.forName(className).getDeclaredField("instance");
            f.setAccessible(true);
            Object old = f.get(null);
            f.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object get(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
