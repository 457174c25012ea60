/*
 * Groups two lists, one of cellular and one of Wi-Fi measure structures; each list is null until
 * set.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.List;

public class StrengthMeasurementsRequest {
    public List<CellularStrengthMeasureStructure> cellMeasureStructures;
    public List<WifiStrengthMeasureStructure> wifiMeasureStructures;
}
