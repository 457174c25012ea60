/*
 * Plain holder for the automatic uploader settings, with no validation. MeasureUploaderService
 * compares minTime and warmupTime with elapsed milliseconds, and ConnectionPermissionHandler reads
 * uploadEnabled and networkRequired.
 */
package ec.europa.eu.smartmonitor.services;

/**
 * ec.europa.eu.smartmonitor.services
 * Contains configuration for the automatic uploader service.
 *
 */
public class UploaderServiceConfiguration {
    private boolean uploadEnabled;
    /**
     * Stays null until set; ConnectionPermissionHandler recognises WIFI, WIFI3G and ALL.
     */
    private String networkRequired;
    private int minTime;
    private int warmupTime;

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }

    public String getNetworkRequired() {
        return networkRequired;
    }

    public void setNetworkRequired(String networkRequired) {
        this.networkRequired = networkRequired;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public int getWarmupTime() {
        return warmupTime;
    }

    public void setWarmupTime(int warmupTime) {
        this.warmupTime = warmupTime;
    }

}
