/*
 * Holds the signal monitoring service settings as plain fields with getters and setters and no
 * validation, so each value keeps Java's default of 0 or false until it is set. The only derived
 * value is getContributionDesc, which turns the contribution level into a localized description
 * from string resources. There is no synchronisation here, so any sharing of an instance across
 * threads depends on its callers.
 */
package ec.europa.eu.smartmonitor.services;

import android.content.Context;

import ec.europa.eu.smartmonitor.R;

/**
 * ec.europa.eu.smartmonitor.services
 * Container class for the configuration of the signal monitoring service
 *
 */
public class MonitoringServiceConfiguration {
    private long locationMinTime;
    private long locationMinDistance;
    /**
     * Only levels 2 and 3 have their own descriptions in getContributionDesc; any other value,
     * including the default 0, is described as level 1.
     */
    private int contributionLevel;
    private int requiredPrecision;
    private boolean wifiEnabled;
    private boolean telephonyEnabled;
    private boolean temperatureEnabled;
    private boolean pressureEnabled;
    private boolean noiseEnabled;
    private boolean humidityEnabled;
    private int locationType;
    private long minimumTimeForSameSource;
    private long requiredPrecisionForWifiDistance;
    private int maximumDistanceForWifi;
    private int wifiScanInitialDelay;
    private int wifiScanInterval;
    private boolean iconEnabled;
    private boolean wifiScanEnabled;
    private boolean isInContinuousMode;

    public long getLocationMinTime() {
        return locationMinTime;
    }

    public void setLocationMinTime(long locationMinTime) {
        this.locationMinTime = locationMinTime;
    }

    public long getLocationMinDistance() {
        return locationMinDistance;
    }

    public void setLocationMinDistance(long locationMinDistance) {
        this.locationMinDistance = locationMinDistance;
    }

    public int getContributionLevel() {
        return contributionLevel;
    }

    public void setContributionLevel(int contributionLevel) {
        this.contributionLevel = contributionLevel;
    }

    public int getRequiredPrecision() {
        return requiredPrecision;
    }

    public void setRequiredPrecision(int requiredPrecision) {
        this.requiredPrecision = requiredPrecision;
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isIconEnabled() {
        return iconEnabled;
    }

    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public void setIconEnabled(boolean iconEnabled) {
        this.iconEnabled = iconEnabled;
    }

    public boolean isTelephonyEnabled() {
        return telephonyEnabled;
    }

    public void setTelephonyEnabled(boolean telephonyEnabled) {
        this.telephonyEnabled = telephonyEnabled;
    }

    public boolean isTemperatureEnabled() {
        return temperatureEnabled;
    }

    public void setTemperatureEnabled(boolean temperatureEnabled) {
        this.temperatureEnabled = temperatureEnabled;
    }

    public boolean isPressureEnabled() {
        return pressureEnabled;
    }

    public void setPressureEnabled(boolean pressureEnabled) {
        this.pressureEnabled = pressureEnabled;
    }

    public boolean isHumidityEnabled() {
        return humidityEnabled;
    }

    public void setHumidityEnabled(boolean humidityEnabled) {
        this.humidityEnabled = humidityEnabled;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public boolean isNoiseEnabled() {
        return noiseEnabled;
    }

    public void setNoiseEnabled(boolean noiseEnabled) {
        this.noiseEnabled = noiseEnabled;
    }

    public long getMinimumTimeForSameSource() {
        return minimumTimeForSameSource;
    }

    public void setMinimumTimeForSameSource(long minimumTimeForSameSource) {
        this.minimumTimeForSameSource = minimumTimeForSameSource;
    }

    public long getRequiredPrecisionForWifiDistance() {
        return requiredPrecisionForWifiDistance;
    }

    public void setRequiredPrecisionForWifiDistance(long requiredPrecisionForWifiDistance) {
        this.requiredPrecisionForWifiDistance = requiredPrecisionForWifiDistance;
    }

    public int getMaximumDistanceForWifi() {
        return maximumDistanceForWifi;
    }

    public void setMaximumDistanceForWifi(int maximumDistanceForWifi) {
        this.maximumDistanceForWifi = maximumDistanceForWifi;
    }

    public int getWifiScanInitialDelay() {
        return wifiScanInitialDelay;
    }

    public void setWifiScanInitialDelay(int wifiScanInitialDelay)
    {
        this.wifiScanInitialDelay = wifiScanInitialDelay;
    }

    public int getWifiScanInterval() {
        return wifiScanInterval;
    }

    public void setWifiScanInterval(int wifiScanInterval) {
        this.wifiScanInterval = wifiScanInterval;
    }

    public boolean isWifiScanEnabled() {
        return wifiScanEnabled;
    }

    public void setWifiScanEnabled(boolean wifiScanEnabled) {
        this.wifiScanEnabled = wifiScanEnabled;
    }

    /**
     * return the description of the contribution level
     * @param ctx context used to resolve the string resources
     * @return the localized description; level 1 for unknown levels
     */
    public String getContributionDesc(Context ctx)
    {
        String contribDesc;
        // Example: level 3 gives notification_content_level3_desc, while 0, 1, 4 or a negative
        // level all take the default branch and give the level 1 description.
        switch (getContributionLevel())
        {
            case 2:
                // ctx must be non-null; getString resolves the resource against that context's
                // current configuration, so the text follows its locale.
                contribDesc = ctx.getString(R.string.notification_content_level2_desc);
                break;
            case 3:
                contribDesc = ctx.getString(R.string.notification_content_level3_desc);
                break;
            default:
                contribDesc = ctx.getString(R.string.notification_content_level1_desc);
                break;
        }
        return contribDesc;
    }

    public boolean isInContinuousMode() {
        return isInContinuousMode;
    }

    public void setInContinuousMode(boolean isInContinuousMode) {
        this.isInContinuousMode = isInContinuousMode;
    }

}
