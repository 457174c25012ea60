/*
 * Measurement answer holding only a list of Wi-Fi entries.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.List;

public class GetMeasurementsResponse {
    public List<GetMeasurementsWifiInfo> wifi;
}
