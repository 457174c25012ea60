package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ec.europa.eu.smartmonitor.rest.gson.ConfigurationStructure;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;

/**
 * Test/production mode, the default REST configurations and the databases-moved flag, kept in the default
 * shared preferences.
 */
public class ConfigurationHelper {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean isApplicationRunningInTest(Context ctx) {
        return prefs(ctx).getBoolean(PREFS_KEY_ISTEST, STARTING_WITH_ISTEST);
    }

    public static void setApplicationRunningMode(Context ctx, boolean test) {
        prefs(ctx).edit().putBoolean(PREFS_KEY_ISTEST, test).commit();
    }

    public static String getFunctionalConfiguration(Context ctx, int resId) {
        return getFunctionalConfiguration(ctx, resId, isApplicationRunningInTest(ctx));
    }

    /**
     * The configuration JSON of the string resource resId. Its REST (SRM) server is the upload-server setting
     * when that differs from its default, else the test server in test mode.
     */
    public static String getFunctionalConfiguration(Context ctx, int resId, boolean test) {
        String json = ctx.getString(resId);
        String server = prefs(ctx).getString(SP_KEY_ESMPARS_UPLOAD_SERVER, SP_DEFVAL_ESMPARS_SERVER);
        if (SP_DEFVAL_ESMPARS_SERVER.equals(server)) server = test ? SRM_DEFAULT_TEST_WEBSERVER : null;
        if (server == null) return json;
        JsonObject conf = JsonParser.parseString(json).getAsJsonObject();
        for (JsonElement sc : conf.getAsJsonArray("servers"))
            if (ConfigurationStructure.SRM.equalsIgnoreCase(sc.getAsJsonObject().get("type").getAsString()))
                sc.getAsJsonObject().addProperty("host", server);
        return conf.toString();
    }

    public static boolean areDbsAlreadyMoved(Context ctx) {
        return prefs(ctx).getBoolean(PREFS_KEY_OLDDB_COPIED, false);
    }

    public static void setDbsAsAlreadyMoved(Context ctx) {
        prefs(ctx).edit().putBoolean(PREFS_KEY_OLDDB_COPIED, true).commit();
    }
}
