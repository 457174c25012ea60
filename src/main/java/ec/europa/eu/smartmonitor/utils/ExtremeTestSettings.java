package ec.europa.eu.smartmonitor.utils;

/**
 * Defines if extreme/big data test should be run
 */
public class ExtremeTestSettings {
    /**
     * Network types on which the extreme test may run.
     */
    public boolean UseWifi;
    public boolean Use3G;
    public boolean Use4G;

    public int IntervalInMinutes;
    public int MaximumTransferBytes;
}
