/*
 * Measurement query around a point or inside a lat/lon box, with type, filter and limits.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class GetMeasurementsRequest {
    public int count, maxrows;
    public String type, filter;
    public double lat, lon, minlat, minlon, maxlat, maxlon;
    public boolean opened;
}
