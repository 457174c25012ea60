/*
 * Holds one named measurement with an untyped value and the time it was taken, kept both as epoch
 * milliseconds and as a Date built from them.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import java.util.Date;

public class EnvironmentVariable {

    private Date measurementDate;
    private long measurementTimeInMs;

    public long getMeasurementTimeInMs() {
        return measurementTimeInMs;
    }

    protected String name;
    protected Object value;

    public EnvironmentVariable(String name, Object value, long measurementTimeInMs) {
        this.name = name;
        this.value = value;
        setMeasurementTime(measurementTimeInMs);
    }

    private void setMeasurementTime(long measurementTimeInMs) {
        this.measurementTimeInMs = measurementTimeInMs;
        // The Date is derived once here, so both time fields describe the same instant; toString
        // formats that Date.
        measurementDate = new Date(measurementTimeInMs);
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + " = " + value + " @ " + measurementDate.toString();
    }
}
