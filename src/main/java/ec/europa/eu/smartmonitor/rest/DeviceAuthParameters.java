/*
 * The constructor reads the instance id and the secret once, creating each on first use, and later
 * calls serve them from fields. The other getters read application or build facts on every call.
 * There is one getter for each field of AuthenticationRequest, fourteen in all.
 */
package ec.europa.eu.smartmonitor.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Identity of this installation towards the server: an instance id and a secret, both created once and kept in
 * the default shared preferences, plus the application and device facts sent with the authentication.
 */
public class DeviceAuthParameters {
    private static final String PREFS_KEY_INSTANCE_ID = "device_instance_id";
    private static final String PREFS_KEY_SECRET = "device_secret";

    private final Context context;
    private final String deviceId;
    private final String secret;

    public DeviceAuthParameters(Context context) {
        this.context = context;
        // The id and the secret are independent random UUIDs, kept under separate keys.
        deviceId = readOrCreate(PREFS_KEY_INSTANCE_ID);
        secret = readOrCreate(PREFS_KEY_SECRET);
    }

    /**
     * Returns the stored value for key, or stores a new random UUID string and returns that one.
     * Because it is stored, the same value comes back in later instances and after restarts.
     * commit() writes synchronously, so the value is saved before the constructor returns.
     */
    private String readOrCreate(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).commit();
        }
        return value;
    }

    public String getDeviceId() { return deviceId; }

    public String getSecret() { return secret; }

    public String getApplicationName() {
        // The label as the system shows it, resolved through the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Falls back to an empty string when the package info cannot be found.
     */
    public String getApplicationVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getBrand() { return Build.BRAND; }

    public String getBoard() { return Build.BOARD; }

    public String getCodename() { return Build.VERSION.CODENAME; }

    public String getHardware() { return Build.HARDWARE; }

    /**
     * Fixed value, since this code only runs on Android.
     */
    public String getOSName() { return "Android"; }

    public String getManufacturer() { return Build.MANUFACTURER; }

    public String getModel() { return Build.MODEL; }

    public String getOSversion() { return Build.VERSION.RELEASE; }

    public String getProduct() { return Build.PRODUCT; }

    public int getSdk() { return Build.VERSION.SDK_INT; }
}
