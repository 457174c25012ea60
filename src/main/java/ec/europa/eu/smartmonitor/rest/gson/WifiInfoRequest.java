package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

/**
 * Holds Wi-Fi identifiers and flags as strings, plus a Boolean opened flag and a date.
 */
public class WifiInfoRequest {
    public String bssid, macaddress, networkid, ssid, capabilities, hiddenssid;
    public Boolean opened;
    public Date datetime;
    public String signalsourceid;
}
