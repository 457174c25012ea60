/*
 * Location part of a measure: coordinates, altitude, accuracy, bearing, provider and fix time.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

public class LocationStructure {
    public double loclat, loclng, localt;
    public float locaccuracy, locbearing;
    public String locprovider;
    public Date time;
}
