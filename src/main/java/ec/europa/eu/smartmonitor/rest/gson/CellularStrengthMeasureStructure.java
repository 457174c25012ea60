/*
 * One cellular signal sample with its location, time and flat integer readings for each
 * technology.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

public class CellularStrengthMeasureStructure {
    public LocationStructure location;
    public String signalsourceid;
    public Date time;
    public int cdmadb, cdmaecio, evdodbm, evdoecio, evdosnr, asu, dbm, level, ltetmadv, network;
}
