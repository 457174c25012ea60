package ec.europa.eu.smartmonitor.rest.gson;

/** An open Wi-Fi network, or a cluster of them (iscluster, with extra.title), at lat/lon. */
public class GetMeasurementsWifiInfo {
    public String ssid;
    public double lat, lon;
    public Boolean iscluster;
    public Extra extra;

    public static class Extra {
        public String title;
    }
}
