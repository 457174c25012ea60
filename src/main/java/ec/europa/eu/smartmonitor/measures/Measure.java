/*
 * Holds one signal measurement: a timestamp, optional location and strength readings, a local id,
 * a server record id and a sent flag. It also holds a GPS time offset, which the constructor
 * records only when one is supplied.
 */
package ec.europa.eu.smartmonitor.measures;

import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;

/**
 * Base class for Measure object
 */
public class Measure implements IMeasure {

    private MeasureLocation locationInfo;
    private IStrenghMeasure strengh;
    private long time;
    private long serverRecordId;
    private long id;
    private boolean isSended;
    /**
     * Tells whether gpsTimeDifference holds a real offset; while false the offset is kept at 0.
     */
    private boolean hasGpsTimeDifference = false;
    private long gpsTimeDifference = 0L;

    public Measure(long time, long timeDifference) {
        this.time = time;
        // Long.MAX_VALUE means no offset is known: passing 1500 stores 1500 and sets the flag,
        // while passing Long.MAX_VALUE stores 0 and clears it.
        if (timeDifference < Long.MAX_VALUE) {
            this.gpsTimeDifference = timeDifference;
            this.hasGpsTimeDifference = true;
        } else {
            this.gpsTimeDifference = 0L;
            this.hasGpsTimeDifference = false;
        }
    }

    public MeasureLocation getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(MeasureLocation locationInfo) {
        this.locationInfo = locationInfo;
    }

    public IStrenghMeasure getStrengh() {
        return strengh;
    }

    public void setStrengh(IStrenghMeasure strengh) {
        this.strengh = strengh;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getServerRecordId() {
        return serverRecordId;
    }

    public void setServerRecordId(long value) {
        this.serverRecordId = value;
    }

    public boolean isSended() {
        return isSended;
    }

    public void setIsSended(boolean value) {
        this.isSended = value;
    }

    public long getId() {
        return id;
    }

    public void setId(long value) {
        this.id = value;
    }

    public boolean hasGpsTimeDifference() {
        return hasGpsTimeDifference;
    }

    /**
     * The flag and the offset are set independently here, so clearing the flag does not reset the
     * stored offset.
     */
    public void setHasGpsTimeDifference(boolean value) {
        this.hasGpsTimeDifference = value;
    }

    public long getGpsTimeDifference() {
        return gpsTimeDifference;
    }

    public void setGpsTimeDifference(long value) {
        this.gpsTimeDifference = value;
    }
}
