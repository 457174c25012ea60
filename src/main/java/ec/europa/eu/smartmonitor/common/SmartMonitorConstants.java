/*
 * Holds the app's shared strings and numbers as static fields of one class: a log tag, the data
 * folder and database file names, server addresses, broadcast action strings, permission request
 * codes and, above all, preference keys, each paired with a default value. The tiered keys follow
 * one pattern: SP_KEY_ESMPARS_, then a contribution group, a setting kind and a battery tier,
 * sometimes ending in _BG. The fragment strings at the bottom spell out those same parts. Fields
 * built from other fields (the TIME_ and LOCATION_MODE_ values) are declared above the fields that
 * use them, because Java rejects a forward reference by simple name in a static initialiser. Most
 * fields are not final, so callers read them at runtime rather than having them folded in at
 * compile time.
 */
package ec.europa.eu.smartmonitor.common;

import android.os.Build;

/**
 * Every member is static. Reading any non-final field triggers class initialisation, which
 * evaluates the Build.VERSION checks once. Reading a compile-time constant such as TAG does not
 * trigger initialisation, because the compiler copies that value into the caller.
 */
public class SmartMonitorConstants {
    public static final String TAG = "SRM";
    public static final String DATA_DIR = "SRM_Data";
    public static final String MEASURE_DB_NAME = "srm-smartmeasures.db";
    public static final String SPEED_DB_NAME = "net-measurements.db";
    public static final String TEMP_DB_SUFFIX = "temp-";
    /**
     * The test and non-test defaults hold equal strings, and each is a separate field, so editing
     * one leaves the other unchanged.
     */
    public static final String SRM_DEFAULT_WEBSERVER = "http://monitor-server.example";
    public static final String SRM_DEFAULT_TEST_WEBSERVER = "http://monitor-server.example";
    public static final String JSON_EXTERNAL_IPADDRESS = "external_ipaddress";

    /**
     * This is a boxed Boolean, not a primitive. It is final and initialised to a non-null value,
     * so unboxing it in a condition cannot throw.
     */
    public static final Boolean STARTING_WITH_ISTEST = false;
    /**
     * These two keys use a lowercase style outside the SP_KEY_ naming below, so they cannot be
     * composed from the fragment constants at the end of the class.
     */
    public static final String PREFS_KEY_OLDDB_COPIED = "old-db-copied";
    public static final String PREFS_KEY_ISTEST = "srm_server_is_test";

    /**
     * The path begins with a slash and the two default server strings end without one, so plain
     * concatenation yields exactly one separator between them.
     */
    public static final String CONTRIBUTORS_URL = "/Contributors/mobile";

    /**
     * Intent action strings are matched exactly, so the broadcasting side and the registering side
     * must read the same value. They are not final, so reassigning one between those two reads
     * would make the two sides differ.
     */
    public static String INTENT_CONFIGURATION_CHANGED = "ec.europa.eu.smartmonitor.configuration_changed";
    public static String INTENT_BATTERY_CHANGED = "ec.europa.eu.smartmonitor.battery_changed";
    public static String INTENT_SINGLE_LOCATION_UPDATE_ACTION = "ec.europa.eu.smartmonitor.SINGLE_LOCATION_UPDATE_ACTION";
    public static String INTENT_SIGNAL_DEBUG = "ec.europa.eu.smartmonitor.debug";
    public static String EXTRA_KEY_FOR_DEBUGSTRING = "EXTRA_KEY_FOR_DEBUGSTRING";

    /**
     * Unlike the action strings above, this extra key is a bare word with no package-style prefix.
     */
    public static String EXTRA_KEY_LOCATION = "location";

    public final static String PUSH_EXTRA_TITLE_KEY = "title";
    public final static String PUSH_EXTRA_TEXT_KEY = "text";
    public static final String SHARED_PREF_PUSH_HASH = "PUSH_HASH";
    public final static int PUSH_MAXIMUM_MESSAGE = 1;


    /**
     * This is a non-final runtime flag, so it can be flipped while the process runs without
     * recompiling the classes that read it.
     */
    public static boolean DISABLE_LOG = true;

    public static String SP_KEY_RUN_ONCE = "SP_KEY_RUN_ONCE";

    /**
     * The key and the number form a pair: 18 is the value this class associates with
     * SP_KEY_PREFVER. The number is non-final and lives only here.
     */
    public static String SP_KEY_PREFVER = "SP_KEY_PREFVER";
    public static int SP_VAL_PREFVER = 18;
    /**
     * This is the common prefix of every SP_KEY_ESMPARS_ key below. Joining it with the fragment
     * constants at the end, separated by underscores, reproduces the declared keys. For example,
     * prefix + CONTRIBLOW + "_" + MINTIME + "_" + BOK gives SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BOK.
     */
    public static final String SHARED_PREF_DESINENCE_KEY = "SP_KEY_ESMPARS_";

    /**
     * Keys ending in _USER sit beside same-named keys without the suffix, each with its own
     * default. For example, MINIMUM_BATTERY and MINIMUM_BATTERY_USER both default to 45 but are
     * stored under different keys.
     */
    public static String SP_KEY_ESMPARS_CONTRIBUTION_USER = "SP_KEY_ESMPARS_CONTRIBUTION_USER";
    /**
     * The default is the String "1", not an int, so it has to be read and compared as text.
     */
    public static String SP_DEFVAL_ESMPARS_CONTRIBUTION_USER = "1";
    public static String SP_KEY_ESMPARS_UPLOAD_ENABLED_USER = "SP_KEY_ESMPARS_UPLOAD_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_UPLOAD_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_UPLOAD_MODE_USER = "SP_KEY_ESMPARS_UPLOAD_MODE_USER";
    /**
     * The upload mode default is text, "WIFI", not a numeric or boolean code.
     */
    public static String SP_DEFVAL_ESMPARS_MODE_USER = "WIFI";
    public static String SP_KEY_ESMPARS_UPLOAD_SERVER = "SP_KEY_ESMPARS_UPLOAD_SERVER";
    public static String SP_DEFVAL_ESMPARS_SERVER = "https://upload-server.example/signals/api/";
    public static String SP_KEY_ESMPARS_UPLOAD_MIN_TIME = "SP_KEY_ESMPARS_UPLOAD_MIN_TIME";
    /**
     * This is written as the literal 300000 rather than TIME_FIVE_MINUTES, because the TIME_
     * fields are declared further down and a static initialiser cannot refer forward to them by
     * simple name. Both values equal five minutes in milliseconds.
     */
    public static int SP_DEFVAL_ESMPARS_UPLOAD_MIN_TIME = 300000; // 5 min
    public static String SP_KEY_ESMPARS_UPLOAD_WARMUP_TIME = "SP_KEY_ESMPARS_UPLOAD_WARMUP_TIME";
    /**
     * 30000 ms is thirty seconds, one tenth of the upload minimum time above.
     */
    public static int SP_DEFVAL_ESMPARS_UPLOAD_WARMUP_TIME = 30000; // 30 sec
    public static String SP_KEY_ESMPARS_UPLOAD_AUTH_TOKEN = "SP_KEY_ESMPARS_UPLOAD_AUTH_TOKEN";
    public static String SP_DEFVAL_ESMPARS_UPLOAD_AUTH_TOKEN = "INITIAL_TOKEN";
    public static String SP_KEY_ESMPARS_MAXWIFI_DISTANCE = "SP_KEY_ESMPARS_MAXWIFI_DISTANCE"; // in meters
    public static int SP_DEFVAL_ESMPARS_MAXWIFI_DISTANCE = 30; // in meters
    /**
     * The wifi precision default and the location precision default below are both 45 m, but they
     * live under separate keys and can diverge.
     */
    public static String SP_KEY_ESMPARS_WIFIMIN_PRECISION = "SP_KEY_ESMPARS_WIFIMIN_PRECISION"; // in meters
    public static int SP_DEFVAL_ESMPARS_WIFIMIN_PRECISION = 45; //in meters
    public static String SP_KEY_ESMPARS_MIN_TIME = "SP_KEY_ESMPARS_MIN_TIME"; // in milliseconds
    /**
     * This is the only long default in this block. The other millisecond defaults are int, so
     * arithmetic that mixes them with this field widens to long.
     */
    public static long SP_DEFVAL_ESMPARS_MIN_TIME = 30000; // in milliseconds
    public static String SP_KEY_ESMPARS_MIN_LOCATION_PRECISION = "SP_KEY_ESMPARS_MIN_LOCATION_PRECISION"; // in meters
    public static int SP_DEFVAL_ESMPARS_MIN_LOCATION_PRECISION = 45; //in meters
    /**
     * All battery values here are percentages in 0 to 100. The base floor and the user floor
     * default to 45, and the wifi scan floor defaults to 50.
     */
    public static String SP_KEY_ESMPARS_MINIMUM_BATTERY = "SP_KEY_ESMPARS_MINIMUM_BATTERY"; //in percentage
    public static int SP_DEFVAL_ESMPARS_MINIMUM_BATTERY = 45; // in percentage
    public static String SP_KEY_ESMPARS_MINIMUM_BATTERY_USER = "SP_KEY_ESMPARS_MINIMUM_BATTERY_USER"; //in percentage
    public static int SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_USER = 45; // in percentage
    public static String SP_KEY_ESMPARS_MINIMUM_BATTERY_WIFISCAN = "SP_KEY_ESMPARS_MINIMUM_BATTERY_WIFISCAN"; //in percentage
    public static int SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_WIFISCAN = 50; // in percentage
    /**
     * Unlike the millisecond defaults around them, these two are in seconds. The default of 30
     * means 30 s, which a millisecond field would hold as 30000.
     */
    public static String SP_KEY_ESMPARS_WIFISCAN_INITIAL_DELAY = "SP_KEY_ESMPARS_WIFISCAN_INITIAL_DELAY"; // in seconds
    public static int SP_DEFVAL_WIFISCAN_INITIAL_DELAY = 30; // in seconds
    public static String SP_KEY_ESMPARS_WIFISCAN_INTERVAL = "SP_KEY_ESMPARS_WIFISCAN_INTERVAL"; //in seconds
    public static int SP_DEFVAL_WIFISCAN_INTERVAL = 30;  // in seconds
    /**
     * The medium and high defaults rise from 60 to 70, both above the 45 minimum, so the defaults
     * keep minimum < medium < high. Moving one value past another reverses that order.
     */
    public static String SP_KEY_ESMPARS_MEDIUM_BATTERY_PERC = "SP_KEY_ESMPARS_MEDIUM_BATTERY_PERC";  // in percentage
    public static int SP_DEFVAL_ESMPARS_MEDIUM_BATTERY_PERC = 60; // in percentage
    public static String SP_KEY_ESMPARS_HIGH_BATTERY_PERC = "SP_KEY_ESMPARS_HIGH_BATTERY_PERC"; // in percentage
    public static int SP_DEFVAL_ESMPARS_HIGH_BATTERY_PERC = 70; // in percentage

    // location
    public static int LOCATION_MODE_NO_LOCATION = 0;
    /**
     * Location modes are plain int codes from 0 to 3 rather than an enum, so any int can be stored
     * under a LOCTYPE key. Every LOCTYPE default below uses 1, 2 or 3; none uses 0.
     */
    public static int LOCATION_MODE_PASSIVE = 1;
    public static int LOCATION_MODE_ACTIVE_LOWPOWER = 2;
    public static int LOCATION_MODE_ACTIVE_FINEGRAIN = 3;

    // time
    public static int TIME_ONE_SECOND = 1000;
    /**
     * All TIME_ values are int milliseconds. One minute is 60 * 1000 = 60000, five minutes is
     * 300000, ten is 600000 and fifteen is 900000. Int arithmetic overflows past 2147483647 ms,
     * about 35791 minutes, so a longer span needs a long operand.
     */
    public static int TIME_ONE_MINUTE = 60 * 1000;
    /**
     * This field depends on TIME_ONE_MINUTE having been initialised first, which holds only
     * because it is declared after it.
     */
    public static int TIME_TEN_MINUTES = TIME_ONE_MINUTE * 10;
    public static int TIME_FIVE_MINUTES = TIME_ONE_MINUTE * 5;
    public static int TIME_FIFTEEN_MINUTES = TIME_ONE_MINUTE * 15;


    /**
     * Each battery tier has four settings: LOCTYPE (a LOCATION_MODE_ code), MINDIST in metres,
     * MINTIME in milliseconds and UPLOADER_ACTIVE as a flag. Each key string equals its own field
     * name.
     */
    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW";
    /**
     * CONTRIBLOW at BLOW defaults to passive mode (1), 100 m and TIME_FIFTEEN_MINUTES = 900000 ms,
     * with the uploader off.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW = LOCATION_MODE_PASSIVE;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BLOW = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BLOW"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BLOW = 100; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BLOW = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BLOW"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BLOW = TIME_FIFTEEN_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW = false;

    /**
     * At BMEDIUM, CONTRIBLOW keeps passive mode but narrows to 60 m and TIME_TEN_MINUTES = 600000
     * ms.
     */
    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM";
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM = LOCATION_MODE_PASSIVE;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM = 60; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM = TIME_TEN_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM = false;

    /**
     * At BOK, CONTRIBLOW moves to active low-power mode (2), 40 m and TIME_ONE_SECOND * 240 =
     * 240000 ms, which is four minutes.
     */
    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BOK = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BOK";
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BOK = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BOK = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BOK"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BOK = 40; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BOK = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BOK"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BOK = TIME_ONE_SECOND * 240; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK = false;

    /**
     * At BMAX, CONTRIBLOW uses fine-grain mode (3), 120 m and TIME_ONE_SECOND * 15 = 15000 ms, the
     * shortest CONTRIBLOW interval.
     */
    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX";
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMAX = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMAX"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BMAX = 120; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMAX = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMAX"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BMAX = TIME_ONE_SECOND * 15; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX = false;

    /**
     * The _BG keys repeat the same four settings per tier with their own defaults. For CONTRIBLOW
     * they range from 200 m and 900000 ms at BLOW_BG down to 40 m and 15000 ms at BMAX_BG.
     */
    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BLOW_BG = LOCATION_MODE_PASSIVE;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BLOW_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BLOW_BG = 200; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BLOW_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BLOW_BG = TIME_FIFTEEN_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BLOW_BG = false;

    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM_BG";
    /**
     * BMEDIUM_BG uses low-power mode (2) for 15 minutes, whereas BMEDIUM without the suffix is
     * passive for 10 minutes.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM_BG = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BMEDIUM_BG = 60; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BMEDIUM_BG = TIME_FIFTEEN_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMEDIUM_BG = false;

    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BOK_BG";
    /**
     * BOK_BG jumps to fine-grain mode (3), 50 m and TIME_FIVE_MINUTES = 300000 ms.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BOK_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BOK_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BOK_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BOK_BG = 50; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BOK_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BOK_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BOK_BG = TIME_FIVE_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK_BG";
    /**
     * Within CONTRIBLOW, only BOK_BG and BMAX_BG default the uploader to true; the other six
     * CONTRIBLOW tiers default to false.
     */
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BOK_BG = true;

    public static String SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BMAX_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINDIST_BMAX_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINDIST_BMAX_BG = 40; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBLOW_MINTIME_BMAX_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBLOW_MINTIME_BMAX_BG = TIME_ONE_SECOND * 15; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBLOW_UPLOADER_ACTIVE_BMAX_BG = true;

    /**
     * CONTRIBMEDIUM uses low-power mode (2) even at BLOW, with 70 m and TIME_ONE_MINUTE * 10 =
     * 600000 ms.
     */
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW = 70; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW = TIME_ONE_MINUTE * 10; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW = false;

    /**
     * At BMEDIUM, CONTRIBMEDIUM defaults to low-power mode, 40 m and 5 * 60000 = 300000 ms.
     */
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM = 40; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM = TIME_ONE_MINUTE * 5; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM = false;

    /**
     * At BOK, CONTRIBMEDIUM defaults to fine-grain mode, 40 m and 2 * 60000 = 120000 ms. This is
     * the first CONTRIBMEDIUM tier without the suffix whose uploader defaults to true.
     */
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK = 40; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK = TIME_ONE_MINUTE * 2; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK = true;

    /**
     * At BMAX, CONTRIBMEDIUM defaults to fine-grain mode, 30 m and TIME_ONE_MINUTE = 60000 ms,
     * with the uploader on.
     */
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX = 30; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX = TIME_ONE_MINUTE; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX = true;

    /**
     * CONTRIBMEDIUM drops back to passive mode at BLOW_BG, with the wider defaults of 150 m and 15
     * * 60000 = 900000 ms.
     */
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BLOW_BG = LOCATION_MODE_PASSIVE;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BLOW_BG = 150; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BLOW_BG = TIME_ONE_MINUTE * 15; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BLOW_BG = false;

    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM_BG";
    /**
     * BMEDIUM_BG defaults to low-power mode, 100 m and 600000 ms, which is double the 300000 ms of
     * BMEDIUM without the suffix.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM_BG = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM_BG = 100; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM_BG = TIME_ONE_MINUTE * 10; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMEDIUM_BG = false;

    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BOK_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BOK_BG = 45; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK_BG"; // in milliseconds
    /**
     * TIME_ONE_MINUTE * 7 = 420000 ms, seven minutes at 45 m.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BOK_BG = TIME_ONE_MINUTE * 7; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK_BG";
    /**
     * For CONTRIBMEDIUM, the uploader defaults to true at BOK and BMAX, with and without _BG, and
     * to false at BLOW and BMEDIUM in both forms.
     */
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BOK_BG = true;

    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMAX_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMAX_BG = 35; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX_BG"; // in milliseconds
    /**
     * BMAX_BG defaults to 35 m and 5 * 60000 = 300000 ms, five times the 60000 ms of BMAX without
     * the suffix.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMAX_BG = TIME_ONE_MINUTE * 5; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_UPLOADER_ACTIVE_BMAX_BG = true;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW";
    /**
     * The CONTRIBHIGH MINTIME defaults run 300000, 120000, 60000 and 30000 ms from BLOW to BMAX.
     * Each is at most half of the tier before it: 0.4, then 0.5, then 0.5.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW = LOCATION_MODE_ACTIVE_LOWPOWER;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BLOW = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BLOW"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BLOW = 50; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BLOW = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BLOW"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BLOW = TIME_ONE_MINUTE * 5; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW = false;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM";
    /**
     * CONTRIBHIGH switches to fine-grain mode (3) already at BMEDIUM, with 40 m.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM = 40; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM = TIME_ONE_MINUTE * 2; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM = false;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK";
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BOK = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BOK"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BOK = 35; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BOK = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BOK"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BOK = TIME_ONE_MINUTE; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK = true;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX";
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMAX = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMAX"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BMAX = 30; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMAX = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMAX"; // in milliseconds
    /**
     * TIME_ONE_SECOND * 30 = 30000 ms, the shortest interval in the CONTRIBHIGH group.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BMAX = TIME_ONE_SECOND * 30; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX = true;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW_BG";
    /**
     * For the CONTRIBHIGH _BG tiers, BLOW_BG is passive with 100 m and TIME_TEN_MINUTES = 600000
     * ms. The other three _BG tiers use fine-grain mode.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BLOW_BG = LOCATION_MODE_PASSIVE;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BLOW_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BLOW_BG = 100; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BLOW_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BLOW_BG = TIME_TEN_MINUTES; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW_BG = false;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BMEDIUM_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BMEDIUM_BG = 70; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM_BG"; // in milliseconds
    /**
     * TIME_ONE_MINUTE * 4 = 240000 ms at 70 m.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BMEDIUM_BG = TIME_ONE_MINUTE * 4; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM_BG";
    /**
     * Across all three contribution groups, this is the only BMEDIUM variant, with or without _BG,
     * whose uploader defaults to true.
     */
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMEDIUM_BG = true;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BOK_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BOK_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BOK_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BOK_BG = 45; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BOK_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BOK_BG"; // in milliseconds
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BOK_BG = TIME_ONE_MINUTE * 2; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK_BG = true;

    public static String SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX_BG";
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_LOCTYPE_BMAX_BG = LOCATION_MODE_ACTIVE_FINEGRAIN;
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINDIST_BMAX_BG"; // in meters
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINDIST_BMAX_BG = 30; // in meters
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_MINTIME_BMAX_BG"; // in milliseconds
    /**
     * BMAX_BG defaults to 60000 ms, double the 30000 ms of CONTRIBHIGH BMAX without the suffix, at
     * the same 30 m.
     */
    public static int SP_DEFVAL_ESMPARS_CONTRIBHIGH_MINTIME_BMAX_BG = TIME_ONE_MINUTE; // in milliseconds
    public static String SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX_BG = "SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX_BG";
    public static boolean SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BMAX_BG = true;

    /**
     * The following pairs are plain switches, with no contribution group or battery tier in the
     * key, so the fragment composition does not produce them.
     */
    public static String SP_KEY_ESMPARS_ALL_LOCKED = "SP_KEY_ESMPARS_ALL_LOCKED";
    public static boolean SP_DEFVAL_ESMPARS_ALL_LOCKED = false;
    public static String SP_KEY_ESMPARS_TELEPHONE_ENABLED = "SP_KEY_ESMPARS_TELEPHONE_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_TELEPHONE_ENABLED = true;
    public static String SP_KEY_ESMPARS_WIFI_ENABLED = "SP_KEY_ESMPARS_WIFI_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_WIFI_ENABLED = true;
    /**
     * ICON_ENABLED defaults to false while its _USER counterpart defaults to true. Every other
     * switch that has a _USER counterpart defaults to true in both forms.
     */
    public static String SP_KEY_ESMPARS_ICON_ENABLED = "SP_KEY_ESMPARS_ICON_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_ICON_ENABLED = false;
    public static String SP_KEY_ESMPARS_TEMPERATURE_ENABLED = "SP_KEY_ESMPARS_TEMPERATURE_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_TEMPERATURE_ENABLED = true;
    public static String SP_KEY_ESMPARS_PRESSURE_ENABLED = "SP_KEY_ESMPARS_PRESSURE_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_PRESSURE_ENABLED = true;
    public static String SP_KEY_ESMPARS_HUMIDITY_ENABLED = "SP_KEY_ESMPARS_HUMIDITY_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_HUMIDITY_ENABLED = true;
    public static String SP_KEY_ESMPARS_PING_ENABLED = "SP_KEY_ESMPARS_PING_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_PING_ENABLED = true;
    public static String SP_KEY_ESMPARS_PING_SERVER = "SP_KEY_ESMPARS_PING_SERVER";
    /**
     * The ping default is a bare host name with no scheme or path, unlike the server defaults
     * above, which include the scheme.
     */
    public static String SP_DEFVAL_ESMPARS_PING_SERVER = "ping-server.example";
    public static String SP_KEY_ESMPARS_NOISE_ENABLED = "SP_KEY_ESMPARS_NOISE_ENABLED";
    public static boolean SP_DEFVAL_ESMPARS_NOISE_ENABLED = true;

    /**
     * The _USER keys mirror the switches above under separate names, so both values are stored
     * side by side. PING has no _USER counterpart.
     */
    public static String SP_KEY_ESMPARS_TELEPHONE_ENABLED_USER = "SP_KEY_ESMPARS_TELEPHONE_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_TELEPHONE_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_WIFI_ENABLED_USER = "SP_KEY_ESMPARS_WIFI_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_WIFI_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_ICON_ENABLED_USER = "SP_KEY_ESMPARS_ICON_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_ICON_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_TEMPERATURE_ENABLED_USER = "SP_KEY_ESMPARS_TEMPERATURE_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_TEMPERATURE_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_PRESSURE_ENABLED_USER = "SP_KEY_ESMPARS_PRESSURE_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_PRESSURE_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_HUMIDITY_ENABLED_USER = "SP_KEY_ESMPARS_HUMIDITY_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_HUMIDITY_ENABLED_USER = true;
    public static String SP_KEY_ESMPARS_NOISE_ENABLED_USER = "SP_KEY_ESMPARS_NOISE_ENABLED_USER";
    public static boolean SP_DEFVAL_ESMPARS_NOISE_ENABLED_USER = true;

    /**
     * Although DEFAULT_RADIUS is not final, MAX_DISTANCE is computed from it only once, at class
     * initialisation.
     */
    public static int DEFAULT_RADIUS = 50; //In meters
    /**
     * 50 / 2 = 25 m by integer division. An odd radius would round down; for example, 45 would
     * give 22.
     */
    public static int MAX_DISTANCE = DEFAULT_RADIUS / 2; // In meters
    /**
     * This is a long value of 10000 ms, which is ten seconds.
     */
    public static long MAX_TIME = 10000; // In milliseconds
    /**
     * The value is evaluated once from Build.VERSION.SDK_INT when the class initialises, so it
     * stays fixed for the life of the process.
     */
    public static boolean SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    public static boolean SUPPORTS_HONEYCOMB = false;
    public static boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO; // per chiedere se la versione di sdk è maggiore o uguale due a froyo!!!

    /**
     * The request codes are distinct powers of two (1, 2, 4, 8, 16 and 32, although they are
     * declared out of numeric order). No two are equal, and any set of them can be combined with
     * OR and tested bit by bit. A new code needs the next free bit, 64, to keep that property.
     */
    public final static int REQUEST_CODE_ASK_FINE_LOCATION_PERMISSION = 1;
    public final static int REQUEST_CODE_ASK_PHONE_STATE_PERMISSION = 2;
    public final static int REQUEST_CODE_ASK_WRITE_STOTAGE_PERMISSION = 4;
    public final static int REQUEST_CODE_ASK_CELLDETAIL = 16;
    public final static int REQUEST_CODE_ASK_CONNDETAIL = 32;
    public final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 8;

    /**
     * These fragment strings match the segments of the SP_KEY_ESMPARS_ keys: the tiers BMAX, BOK,
     * BMEDIUM and BLOW; the settings MINDIST, MINTIME, LOCTYPE and UPLOADER_ACTIVE; and the groups
     * CONTRIBLOW, CONTRIBMEDIUM and CONTRIBHIGH. The field names do not repeat their values; for
     * example, CHARGEBATTERY holds BMAX. Changing a fragment without changing the matching keys,
     * or the reverse, makes composed keys stop matching the declared ones.
     */
    public final static String SHARED_PREF_CHARGEBATTERY_FRAGMENT = "BMAX";
    public final static String SHARED_PREF_OKBATTERY_FRAGMENT = "BOK";
    public final static String SHARED_PREF_MEDIUMBATTERY_FRAGMENT = "BMEDIUM";
    public final static String SHARED_PREF_LOWBATTERY_FRAGMENT = "BLOW";
    public final static String SHARED_PREF_MINDIST_FRAGMENT = "MINDIST";
    public final static String SHARED_PREF_MINTIME_FRAGMENT = "MINTIME";
    public final static String SHARED_PREF_LOCTYPE_FRAGMENT = "LOCTYPE";
    /**
     * The value contains its own underscore, so a composed key still has one underscore between
     * segments, as in SP_KEY_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BOK.
     */
    public final static String SHARED_ULOAD_ACTIVE_FRAGMENT = "UPLOADER_ACTIVE";
    /**
     * The three group fragments sit directly after the prefix in every tiered key, ahead of the
     * setting and tier fragments.
     */
    public final static String SHARED_PREF_LOWCONTRIB_FRAGMENT = "CONTRIBLOW";
    public final static String SHARED_PREF_MEDIUMCONTRIB_FRAGMENT = "CONTRIBMEDIUM";
    public final static String SHARED_PREF_HIGHCONTRIB_FRAGMENT = "CONTRIBHIGH";

}
