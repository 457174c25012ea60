package ec.europa.eu.smartmonitor.rest.gson;

/**
 * Bundles cell and Wi-Fi info with addresses; every field except cellnetwork may be null.
 */
public class TestResultNetRequest {
    public CellInfoRequest cellinfo;
    public WifiInfoRequest wifiinfo;
    public int cellnetwork;
    public Integer lnkspeed, wififreq;
    public String ip, gwip;
}
