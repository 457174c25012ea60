package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

/**
 * Pairs a location, source id and time with four int readings that default to zero.
 */
public class WifiStrengthMeasureStructure {
    public LocationStructure location;
    public String signalsourceid;
    public Date time;
    public int freq, level, lnkspeed, rssi;
}
