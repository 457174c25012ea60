package ec.europa.eu.smartmonitor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import ec.europa.eu.smartmonitor.common.SmartMonitorConstants;
import ec.europa.eu.smartmonitor.services.MonitoringServiceConfiguration;
import ec.europa.eu.smartmonitor.services.UploaderServiceConfiguration;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This singleton have the logic to customize service options and choose a
 * strategy according battery status, Preferences by user, whether the
 * application is in background..etc So this class read the current status of
 * application and system and calculate the better option.
 */
public class ModeratorManagerSingleton
{
  /**
   * Delay in milliseconds, used both to batch configuration broadcasts and for the single
   * continuous-mode check.
   */
  public static final long NOTIFY_INTERVAL = 10000; // 10 seconds

  // Battery states used to select the configuration keys
  private static final int BATTERY_NOK = 0;
  private static final int BATTERY_LOW = 1;
  private static final int BATTERY_MEDIUM = 2;
  private static final int BATTERY_OK = 3;
  private static final int BATTERY_MAX = 4;

  private int minvalueForBatteryNok; // upper bound, included
  private int minvalueForBatteryMedium; // upper bound, included
  private int minvalueForBatteryHigh; // upper bound, included

  protected static ModeratorManagerSingleton _instance = null;
  protected SharedPreferences prefs;
  protected static Context actualContext;
  private int lastUserContribution;
  private int minValueForBatteryWifiScan;
  private int wifiScanInitialDelay;
  private int wifiScanInterval;

  private boolean hasTemperature;
  private boolean hasMicrophone;
  private boolean hasBarometer;
  private boolean hasHumidity;

  private int lastBatteryPercMeasured;
  private int lastBatteryTempMeasured;
  private boolean lastIsApplicationVisible;
  private boolean lastIsInCharge;
  private int maximumDistanceForWifi;
  private long minimumTimeForSameSource;
  private int requiredPrecisionForWifiDistance;
  private boolean isBatteryInfoInitialized = false;
  private boolean notificationIsScheduled = false;

  private long timeToRemainInContinuousMode = 0;
  private boolean isInContinuousMode = false;

  private long lastSetContinuousModeTime = 0;

  /**
   * Kept so cancelContinuousMode can stop the pending expiry check.
   */
  Timer checkTime = null;
  
  /**
   * Detects the available sensors, loads the tuning parameters and, unless
   * called from the battery receiver, reads the current battery state.
   * 
   * @param context
   *          Actual Global context
   * @param calledFromReceiver
   *          true when called from the battery receiver
   */
  
  @SuppressLint("InlinedApi")
protected ModeratorManagerSingleton(Context context, boolean calledFromReceiver)
  {
    // This must be set before reloadTuningParameters, which reads preferences through the static
    // context.
    ModeratorManagerSingleton.actualContext = context;
    PackageManager pm = context.getPackageManager();
    // Device features are read once here; later calls to Instance do not refresh them.
    hasMicrophone = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    hasBarometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);

    SensorManager sensorm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    hasTemperature = sensorm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null;
    hasHumidity = sensorm.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null;

    // Read the tuned parameters
    reloadTuningParameters();
    // Until a real reading arrives, the percentage sits at the high threshold. With ascending
    // thresholds this gives BATTERY_MEDIUM.
    lastBatteryPercMeasured = minvalueForBatteryHigh;
    lastBatteryTempMeasured = 10;
    lastIsInCharge = false;
    lastIsApplicationVisible = false;
    // When called from the receiver, the values arrive through batteryIsChanged instead.
    if (!calledFromReceiver)
    {
      // A null receiver registers nothing and returns the last sticky battery intent, or null if
      // there is none.
      Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (batteryStatus != null)
      {
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // The scale defaults to 100 so a missing extra reads the level as a plain percentage.
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        this.initializeBatteryInfo(status, plugged, level, scale, temp);
      }
    }
  }

  /*
   * Initialize the battery information.
   */
  private void initializeBatteryInfo(int status, int plugged, int level, int scale, int temp)
  {
      boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
      boolean isUSB = plugged == BatteryManager.BATTERY_PLUGGED_USB;
      boolean isAC = plugged == BatteryManager.BATTERY_PLUGGED_AC;
      // The flag is only raised here. Only deviceIsInCharge and the constructor set it back to
      // false.
      if (isCharging) this.lastIsInCharge = true;
      if (isUSB) this.lastIsInCharge = true;
      if (isAC) this.lastIsInCharge = true;
      // Multiplying before dividing keeps integer precision, e.g. level 57, scale 200 gives 5700 /
      // 200 = 28. A scale of 0 throws ArithmeticException.
      this.lastBatteryPercMeasured = (100 * level / scale);
      this.lastBatteryTempMeasured = temp;
      setBatteryInfoInitialized(true);
  }
  
  /**
   * Retrieve the ModeratorSingleton.
   * 
   * @param context
   *          actual application context
   * @param overrideContext
   *          true when is the first call to ModeratorSingle or you want to
   *          update the context. False to use the default singleton
   * @param calledFromReceiver
   *          true when called from the battery receiver
   * @return The singleton object
   */
  public static ModeratorManagerSingleton Instance(Context context, boolean overrideContext, boolean calledFromReceiver)
  {
    // Only the first call creates the instance, so calledFromReceiver matters only then.
    if (_instance == null) _instance = new ModeratorManagerSingleton(context, calledFromReceiver);
    // actualContext is static and shared by preference reads and the delayed broadcast.
    if (overrideContext) actualContext = context;
    return _instance;
  }

  
    /**
   * Reload all tuning parameters 
   */
    public void reloadTuningParameters () {
      // Preferences are fetched again from the current context on every reload.
      this.prefs = PreferenceManager.getDefaultSharedPreferences(ModeratorManagerSingleton.actualContext);

      int minServer = this.prefs.getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY, SP_DEFVAL_ESMPARS_MINIMUM_BATTERY);

      int minUser = this.prefs.getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_USER);
      if (minUser > minServer)
          minServer = minUser;
      this.minvalueForBatteryNok = minServer;
      this.minvalueForBatteryMedium = this.prefs.getInt(SP_KEY_ESMPARS_MEDIUM_BATTERY_PERC, SP_DEFVAL_ESMPARS_MEDIUM_BATTERY_PERC);
      this.minvalueForBatteryHigh = this.prefs.getInt(SP_KEY_ESMPARS_HIGH_BATTERY_PERC, SP_DEFVAL_ESMPARS_HIGH_BATTERY_PERC);
      String lastUserContributionStr = this.prefs.getString(SP_KEY_ESMPARS_CONTRIBUTION_USER, SP_DEFVAL_ESMPARS_CONTRIBUTION_USER);
      // NumberFormatException is thrown if the stored value is not an integer. 0, 1 and 2 select
      // low, medium and high contribution; any other value selects medium.
      this.lastUserContribution = Integer.parseInt(lastUserContributionStr);

      this.minimumTimeForSameSource = this.prefs.getLong(SP_KEY_ESMPARS_MIN_TIME, SP_DEFVAL_ESMPARS_MIN_TIME);
      this.requiredPrecisionForWifiDistance = this.prefs.getInt(SP_KEY_ESMPARS_WIFIMIN_PRECISION, SP_DEFVAL_ESMPARS_WIFIMIN_PRECISION);
      this.maximumDistanceForWifi = this.prefs.getInt(SP_KEY_ESMPARS_MAXWIFI_DISTANCE, SP_DEFVAL_ESMPARS_MAXWIFI_DISTANCE);
      this.minValueForBatteryWifiScan = this.prefs.getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_WIFISCAN, SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_WIFISCAN);
      this.wifiScanInitialDelay = this.prefs.getInt(SP_KEY_ESMPARS_WIFISCAN_INITIAL_DELAY, SP_DEFVAL_WIFISCAN_INITIAL_DELAY);
      this.wifiScanInterval = this.prefs.getInt(SP_KEY_ESMPARS_WIFISCAN_INTERVAL, SP_DEFVAL_WIFISCAN_INTERVAL);
    }
    
  /**
   * Retrieve the object with customize options inside. Each retrieved will has
   * the last configuration.
   * 
   * @return Return an object with monitoring configuration
   */
  public MonitoringServiceConfiguration getMonitoringConfiguration()
  {
    MonitoringServiceConfiguration ret = new MonitoringServiceConfiguration();

    // Get the battery level so I will retrieve the strategy
    int batteryState = this.batteryState(this.lastBatteryPercMeasured, this.lastBatteryTempMeasured, this.lastIsInCharge);

    // Calculate the contribution Fragment name for SP_KEY and default value
    // names
    String contribFragment = this.getContributionFragment(this.lastUserContribution);

    // The battery Fragment depends on the battery state
    String batteryFragment = this.getBatteryFragment(batteryState);

    // This three sentences will define the keys for the Distance, Type, and Time
    // for Userlocation depending on last conditions of battery or whatever
    String keyForLocationMinDistance = "SP_KEY_ESMPARS_" + contribFragment + "_MINDIST_" + batteryFragment;
    String keyForLocationMinTime = "SP_KEY_ESMPARS_" + contribFragment + "_MINTIME_" + batteryFragment;
    String keyForLocationType = "SP_KEY_ESMPARS_" + contribFragment + "_LOCTYPE_" + batteryFragment;

    // If the application is in background, use the background keys
    if (!this.lastIsApplicationVisible)
    {
      keyForLocationMinDistance += "_BG";
      keyForLocationMinTime += "_BG";
      keyForLocationType += "_BG";
      // The field is overwritten on every call. Background always uses the default, and foreground
      // re-reads the preference.
      this.wifiScanInterval = SP_DEFVAL_WIFISCAN_INTERVAL;
    }
    else
    {
      this.wifiScanInterval = this.prefs.getInt(SP_KEY_ESMPARS_WIFISCAN_INTERVAL, SP_DEFVAL_WIFISCAN_INTERVAL);
    }

    boolean allIsLocked = this.prefs.getBoolean(SP_KEY_ESMPARS_ALL_LOCKED, SP_DEFVAL_ESMPARS_ALL_LOCKED);

    ret.setContributionLevel(this.lastUserContribution);
    ret.setMinimumTimeForSameSource(this.minimumTimeForSameSource);
    ret.setRequiredPrecisionForWifiDistance(this.requiredPrecisionForWifiDistance);
    ret.setMaximumDistanceForWifi(this.maximumDistanceForWifi);

    // Wifi scanning is off when the percentage is at or below the threshold, e.g. threshold 20
    // with 20% left gives false.
    if (this.minValueForBatteryWifiScan >= this.lastBatteryPercMeasured)
    {
      ret.setWifiScanEnabled(false);
    }
    else
    {
      ret.setWifiScanEnabled(true);
    }

    ret.setWifiScanInitialDelay(this.wifiScanInitialDelay);
    ret.setWifiScanInterval(this.wifiScanInterval);

    // If all is locked or the battery level is NOK, location and sensors are
    // disabled
    if (allIsLocked || batteryState == ModeratorManagerSingleton.BATTERY_NOK)
    {
      ret.setLocationType(SmartMonitorConstants.LOCATION_MODE_NO_LOCATION);
      ret.setLocationMinDistance(-1);
      ret.setLocationMinTime(-1);

      ret.setHumidityEnabled(false);
      ret.setPressureEnabled(false);
      ret.setTelephonyEnabled(false);
      ret.setTemperatureEnabled(false);
      ret.setWifiEnabled(false);
      ret.setNoiseEnabled(false);

      ret.setRequiredPrecision(-1);
    }
    else
    {
      // When a key is absent, the fallback is always the medium-contribution, medium-battery
      // value. It is the foreground one while charging and the background one otherwise, whatever
      // fragments were used.
      ret.setLocationMinDistance(this.prefs.getInt(keyForLocationMinDistance,
        (this.lastIsInCharge ? SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM : SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINDIST_BMEDIUM_BG)));
      ret.setLocationMinTime(this.prefs.getInt(keyForLocationMinTime,
        (this.lastIsInCharge ? SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM : SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_MINTIME_BMEDIUM_BG)));
      ret.setLocationType(this.prefs.getInt(keyForLocationType,
        (this.lastIsInCharge ? SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM :
          SP_DEFVAL_ESMPARS_CONTRIBMEDIUM_LOCTYPE_BMEDIUM_BG)));
        
      ret.setRequiredPrecision(this.prefs.getInt(SP_KEY_ESMPARS_MIN_LOCATION_PRECISION,
        SP_DEFVAL_ESMPARS_MIN_LOCATION_PRECISION));

      // If telephony is disabled the option is false, else it depends on the
      // user setting
      if (!this.prefs.getBoolean(SP_KEY_ESMPARS_TELEPHONE_ENABLED, SP_DEFVAL_ESMPARS_TELEPHONE_ENABLED))
      {
        ret.setTelephonyEnabled(false);
      }
      else
      {
        ret.setTelephonyEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_TELEPHONE_ENABLED_USER, SP_DEFVAL_ESMPARS_TELEPHONE_ENABLED_USER));
      }

      // If the wifi location detection is disabled the option is false, else it
      // depends on the user setting
      if (!this.prefs.getBoolean(SP_KEY_ESMPARS_WIFI_ENABLED, SP_DEFVAL_ESMPARS_WIFI_ENABLED))
      {
        ret.setWifiEnabled(false);
      }
      else
      {
        ret.setWifiEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_WIFI_ENABLED_USER, SP_DEFVAL_ESMPARS_WIFI_ENABLED_USER));
      }

      // If the icon is disabled the option is false, else it depends on the
      // user setting
      if (!this.prefs.getBoolean(SP_KEY_ESMPARS_ICON_ENABLED, SP_DEFVAL_ESMPARS_ICON_ENABLED))
      {
        ret.setIconEnabled(false);
      }
      else
      {
        ret.setIconEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_ICON_ENABLED_USER, SP_DEFVAL_ESMPARS_ICON_ENABLED_USER));
      }

      // If the device has no temperature sensor or it is disabled the option is
      // false, else it depends on the user setting
      if (!this.hasTemperature || !this.prefs.getBoolean(SP_KEY_ESMPARS_TEMPERATURE_ENABLED, SP_DEFVAL_ESMPARS_TEMPERATURE_ENABLED))
      {
        ret.setTemperatureEnabled(false);
      }
      else
      {
        ret.setTemperatureEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_TEMPERATURE_ENABLED_USER, SP_DEFVAL_ESMPARS_TEMPERATURE_ENABLED_USER));
      }

      // If the device has no barometer or pressure is disabled the option is
      // false, else it depends on the user setting
      if (!this.hasBarometer || !this.prefs.getBoolean(SP_KEY_ESMPARS_PRESSURE_ENABLED, SP_DEFVAL_ESMPARS_PRESSURE_ENABLED))
      {
        ret.setPressureEnabled(false);
      }
      else
      {
        ret.setPressureEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_PRESSURE_ENABLED_USER, SP_DEFVAL_ESMPARS_PRESSURE_ENABLED_USER));
      }

      // If the device has no humidity sensor or it is disabled the option is
      // false, else it depends on the user setting
      if (!this.hasHumidity || !this.prefs.getBoolean(SP_KEY_ESMPARS_HUMIDITY_ENABLED, SP_DEFVAL_ESMPARS_HUMIDITY_ENABLED))
      {
        ret.setHumidityEnabled(false);
      }
      else
      {
        ret.setHumidityEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_HUMIDITY_ENABLED_USER, SP_DEFVAL_ESMPARS_HUMIDITY_ENABLED_USER));
      }

      // If the device has no microphone or noise is disabled the option is
      // false, else it depends on the user setting
      if (!this.hasMicrophone || !this.prefs.getBoolean(SP_KEY_ESMPARS_NOISE_ENABLED, SP_DEFVAL_ESMPARS_NOISE_ENABLED))
      {
        ret.setNoiseEnabled(false);
      }
      else
      {
        ret.setNoiseEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_NOISE_ENABLED_USER, SP_DEFVAL_ESMPARS_NOISE_ENABLED_USER));
      }
    }

    // Querying this can end an expired continuous mode and schedule a broadcast as a side effect.
    ret.setInContinuousMode(this.isInContinuousMode());

    return ret;
  }

  /**
   * Retrieve the object with customize options inside
   * 
   * @return Return an object with customize options inside
   */
  public UploaderServiceConfiguration getUploaderConfiguration()
  {
    UploaderServiceConfiguration ret = new UploaderServiceConfiguration();

    // Get the battery level so I will retrieve the strategy
    int batteryState = this.batteryState(this.lastBatteryPercMeasured, this.lastBatteryTempMeasured, this.lastIsInCharge);

    // Calculate the contribution Fragment name for SP_KEY and default value
    // names
    String contribFragment = this.getContributionFragment(this.lastUserContribution);

    // The battery Fragment depends on the battery state
    String batteryFragment = this.getBatteryFragment(batteryState);

    // This variable will be created with contribution and battery fragment
    // See explanation in getMonitoringConfiguration
    String keyForUploaderEnabled = "SP_KEY_ESMPARS_" + contribFragment + "_UPLOADER_ACTIVE_" + batteryFragment;

    // See explanation in getMonitoringConfiguration
    if (!this.lastIsApplicationVisible)
    {
      keyForUploaderEnabled += "_BG";
    }

    // This default applies for every contribution and battery combination whose key is absent.
    boolean shouldBeUploadEnabled = this.prefs.getBoolean(keyForUploaderEnabled, SP_DEFVAL_ESMPARS_CONTRIBHIGH_UPLOADER_ACTIVE_BLOW_BG);

    // The computed key gates uploading, and the user setting then decides within that gate.
    if (shouldBeUploadEnabled)
    {
      ret.setUploadEnabled(this.prefs.getBoolean(SP_KEY_ESMPARS_UPLOAD_ENABLED_USER, SP_DEFVAL_ESMPARS_UPLOAD_ENABLED_USER));
    }
    else
    {
      ret.setUploadEnabled(false);
    }

    ret.setNetworkRequired(this.prefs.getString(SP_KEY_ESMPARS_UPLOAD_MODE_USER, SP_DEFVAL_ESMPARS_MODE_USER));
    ret.setMinTime(this.prefs.getInt(SP_KEY_ESMPARS_UPLOAD_MIN_TIME, SP_DEFVAL_ESMPARS_UPLOAD_MIN_TIME));
    ret.setWarmupTime(this.prefs.getInt(SP_KEY_ESMPARS_UPLOAD_WARMUP_TIME, SP_DEFVAL_ESMPARS_UPLOAD_WARMUP_TIME));

    return ret;
  }

  /**
   * Event received from system when battery is changed.
   * 
   * @param perc
   *          Current value of battery.
   * @param tmp
   *          Current temperature
   * @param status
   *          Battery status
   * @param level
   *          Battery level
   * @param scale
   *          Battery scale
   * @param plugged
   *          Plug type
   */
  public void batteryIsChanged(int perc, int tmp, int status, int level, int scale, int plugged)
  {
    int oldPerc = this.lastBatteryPercMeasured, oldTemp = this.lastBatteryTempMeasured;
    boolean oldInCharge = this.lastIsInCharge;
    this.initializeBatteryInfo(status, plugged, level, scale, tmp);
    boolean needNotificationDueBattery = this.checkIfBatteryNeedNotification(oldPerc, oldTemp, oldInCharge,
      perc, tmp, this.lastIsInCharge);
    // perc then replaces the level/scale percentage as the stored value.
    this.lastBatteryPercMeasured = perc;
    this.lastBatteryTempMeasured = tmp;
    if (needNotificationDueBattery)
    {
      this.notifyAllForNewConfiguration();
    }
  }

  /**
   * Event received from system when in Charge state is changed.
   * 
   * @param isInCharge
   *          New value for "in charge" state
   */
  public void deviceIsInCharge(boolean isInCharge)
  {
    // Only an actual change schedules a broadcast; repeated identical events are ignored.
    boolean needNotificationDueIsInCharge = this.lastIsInCharge != isInCharge;
    this.lastIsInCharge = isInCharge;
    if (needNotificationDueIsInCharge)
    {
      this.notifyAllForNewConfiguration();
    }
  }

  /**
   * Event received from system when application is background or foreground
   * 
   * @param isVisible
   *          New visibional state
   */
  public void applicationChangeVisibility(boolean isVisible)
  {
    // Only an actual change schedules a broadcast, so repeated foreground or background events are
    // ignored.
    boolean needNotificationDueVibility = this.lastIsApplicationVisible != isVisible;
    this.lastIsApplicationVisible = isVisible;
    if (needNotificationDueVibility)
    {
      this.notifyAllForNewConfiguration();
    }
  }

  /**
   * Event received when the user change some setting value.
   */
  public void userChangedSettings()
  {
    this.notifyAllForNewConfiguration();
  }

  /**
   * Return if the device has Temperature Sensor available.
   * 
   * @return Return if the device has Temperature Sensor available.
   */
  public boolean hasTemperatureSensor()
  {
    return this.hasTemperature;
  }

  /**
   * Return if the device has Microphone Sensor available.
   * 
   * @return Return if the device has Microphone Sensor available.
   */
  public boolean hasMicrophoneSensor()
  {
    return this.hasMicrophone;
  }

  /**
   * Return if the device has Barometer Sensor available.
   * 
   * @return Return if the device has Barometer Sensor available.
   */
  public boolean hasBarometerSensor()
  {
    return this.hasBarometer;
  }

  /**
   * Return if the device has Humidity Sensor available.
   * 
   * @return Return if the device has Humidity Sensor available.
   */
  public boolean hasHumiditySensor()
  {
    return this.hasHumidity;
  }

  /**
   * This method will be called when the happens an event and the monitoring
   * configuration is changed
   */
  private void notifyAllForNewConfiguration()
  {
    // Events within the same 10 s window collapse into one broadcast. Each event outside such a
    // window starts a new Timer.
    if (!this.notificationIsScheduled)
    {
      this.notificationIsScheduled = true;
      Timer notificationTimer = new Timer();
      notificationTimer.schedule(new notifyDelayedTask(), NOTIFY_INTERVAL);
    }
  }

  /**
   * Broadcasts that the configuration has changed. The event is delayed an
   * interval in order to control duplicate events when the user changes more
   * than one option.
   */
  class notifyDelayedTask extends TimerTask
  {
    public void run()
    {
      // Create new intent to send broadcast information about new configuration
      Intent configurationChanged = new Intent(SmartMonitorConstants.INTENT_CONFIGURATION_CHANGED);
      // This runs on the timer thread and uses whatever context is current at send time, not at
      // scheduling time.
      actualContext.sendBroadcast(configurationChanged);
      // The flag is cleared only after sending, so events arriving before this point add no extra
      // broadcast.
      notificationIsScheduled = false;
    }
  };

  private boolean checkIfBatteryNeedNotification(int oldPerc, int oldTemp, boolean oldInCharge, int newPerc, int newTemp,
    boolean newInCharge)
  {
    // A broadcast is needed when the battery state changes or the percentage crosses the wifi-scan
    // threshold in either direction. With threshold 20, going from 25 to 19 triggers it, and going
    // from 19 to 25 triggers it too.
    return this.batteryState(oldPerc, oldTemp, oldInCharge) != this.batteryState(newPerc, newTemp, newInCharge) ||
      (oldPerc < this.minValueForBatteryWifiScan && newPerc >= this.minValueForBatteryWifiScan) ||
      (oldPerc >= this.minValueForBatteryWifiScan && newPerc < this.minValueForBatteryWifiScan);
  }

  private int batteryState(int perc, int temp, boolean isInCharge)
  {
    // Charging overrides the percentage, so a nearly empty charging device gets BATTERY_MAX.
    if (isInCharge)
    {
      return ModeratorManagerSingleton.BATTERY_MAX;
    }
    // Thresholds are tested in ascending order and each bound is inclusive. With 15/50/80, 15 is
    // NOK, 16 and 50 are LOW, 51 is MEDIUM and 81 is OK.
    if (perc <= this.minvalueForBatteryNok)
    {
      return ModeratorManagerSingleton.BATTERY_NOK;
    }
    if (perc <= this.minvalueForBatteryMedium)
    {
      return ModeratorManagerSingleton.BATTERY_LOW;
    }
    if (perc <= this.minvalueForBatteryHigh)
    {
      return ModeratorManagerSingleton.BATTERY_MEDIUM;
    }
    return ModeratorManagerSingleton.BATTERY_OK;
  }

  private String getContributionFragment(int userContribution)
  {
    String contribFragment;
    switch (userContribution)
    {
      case 0:
        contribFragment = "CONTRIBLOW";
        break;
      case 1:
        contribFragment = "CONTRIBMEDIUM";
        break;
      case 2:
        contribFragment = "CONTRIBHIGH";
        break;
      default:
        contribFragment = "CONTRIBMEDIUM";
        break;
    }
    return contribFragment;
  }

  private String getBatteryFragment(int battery)
  {
    String batteryFragment;
    // getMonitoringConfiguration disables everything on NOK, so the NOK-to-BMEDIUM mapping only
    // shapes the uploader key.
    switch (battery)
    {
      case ModeratorManagerSingleton.BATTERY_LOW:
        batteryFragment = "BLOW";
        break;
      case ModeratorManagerSingleton.BATTERY_MEDIUM:
        batteryFragment = "BMEDIUM";
        break;
      case ModeratorManagerSingleton.BATTERY_OK:
        batteryFragment = "BOK";
        break;
      case ModeratorManagerSingleton.BATTERY_MAX:
        batteryFragment = "BMAX";
        break;
      default:
        batteryFragment = "BMEDIUM"; // BATTERY_NOK and unknown states use the medium keys
        break;
    }
    return batteryFragment;
  }

  /**
   * Marks the battery information as initialized
   * @param isBatteryInfoInitialized the isBatteryInfoInitialized to set
   */
  public void setBatteryInfoInitialized(boolean isBatteryInfoInitialized)
  {
    this.isBatteryInfoInitialized = isBatteryInfoInitialized;
  }
  
  
  /**
   * Durations are in milliseconds. The timer checks only once at 10 s, so with 60000 that check
   * finds 10000 < 60000 and does nothing. The mode then ends at the first isInContinuousMode call
   * after 60 s.
   */
  public void setContinuousMode(long timeToRemainContinuous) {
    this.isInContinuousMode = true;
    this.timeToRemainInContinuousMode = timeToRemainContinuous;
    this.lastSetContinuousModeTime = System.currentTimeMillis();
    checkTime = new Timer ();
    checkTime.schedule( new TimerTask () {

      @Override
      public void run()
      {
        checkTimeOfNotification();
      }
      
    }, NOTIFY_INTERVAL); //Check once after 10 seconds
    this.notifyAllForNewConfiguration();
  }
  
  public void cancelContinuousMode(){
    // Cancelling the timer drops the pending 10 s check.
    if (checkTime!=null)
      checkTime.cancel();
    this.isInContinuousMode = false;
    this.lastSetContinuousModeTime = 0;
    this.timeToRemainInContinuousMode = 0;
    this.notifyAllForNewConfiguration();
  }
  
  public boolean isInContinuousMode()
  {
    // An inactive mode returns at once without reading the clock.
    if (! this.isInContinuousMode)
    {
      return false;
    }
    else
    {
      this.checkTimeOfNotification();
      return this.isInContinuousMode;
    }
  }
  
  /**
   * The mode ends once elapsed time reaches the duration. A duration of 0 therefore ends it on the
   * first check.
   */
  private void checkTimeOfNotification(){
    //Check if the time selected by user has been passed
    if (System.currentTimeMillis() - this.lastSetContinuousModeTime >= this.timeToRemainInContinuousMode){
      this.isInContinuousMode = false;
      this.lastSetContinuousModeTime = 0;
      this.timeToRemainInContinuousMode = 0;
      this.notifyAllForNewConfiguration();
    }
  }
}
