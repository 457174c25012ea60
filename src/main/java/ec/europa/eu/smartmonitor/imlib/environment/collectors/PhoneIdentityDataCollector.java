/*
 * Records the device identifier from the telephony service, but only when READ_PHONE_STATE is
 * granted, plus the platform SDK level, both stamped with one shared measurement time.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class PhoneIdentityDataCollector extends BaseDataCollector {
    public static final String ENV_PHONE_IMEI = "phone_imei";
    public static final String ENV_PHONE_ANDROID_VERSION = "phone_androidv";

    private TelephonyManager telephonyManager;

    public PhoneIdentityDataCollector(Context context) {
        super(context);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public List<EnvironmentVariable> collect() {
        ArrayList<EnvironmentVariable> collectedVariables = new ArrayList<>();
        long measurementTime = System.currentTimeMillis();

        // Without the permission the identifier entry is left out entirely rather than added as
        // null, so consumers must treat its absence as not readable.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED){
            // Imei - only read when the phone state permission is granted
            String imei = telephonyManager.getDeviceId();
            collectedVariables.add(new EnvironmentVariable(ENV_PHONE_IMEI, imei, measurementTime));
        }

        // The SDK level is always added, so the returned list has one or two entries.
        int androidVersion = Build.VERSION.SDK_INT;
        collectedVariables.add(new EnvironmentVariable(ENV_PHONE_ANDROID_VERSION, Integer.valueOf(androidVersion), measurementTime));


        return collectedVariables;
    }



}
