/*
 * Holds one sensor reading's common data: the measure time, an optional GPS time difference, the
 * sensor id, power, resolution and location. It inherits the local id, sent flag and server record
 * id from SynchedObjectBean, so each measure can also be tracked through synchronisation. Every
 * field starts at 0, false or null until its setter is called.
 */
package ec.europa.eu.smartmonitor.beans;

import ec.europa.eu.smartmonitor.measures.MeasureLocation;

/**
 * common measure data
 */
public class SensorMeasureBean extends SynchedObjectBean{

	private long measureTime;
	
	/** true if the data in this object contains GPS time information */
	private boolean hasGpsTimeDifference;
	
	/**
	 * Meaningful only when hasGpsTimeDifference is true; otherwise it stays at its default of 0.
	 */
	private long gpsTimeDifference;
	
	private int sensorId;
	
	private int power;
	
	private int resolution;
	/**
	 * Stays null until setLocation is called, so readers must allow for a measure without a
	 * location.
	 */
	private MeasureLocation location;
	
	public long getMeasureTime() {
		return measureTime;
	}
	
	public void setMeasureTime(long measureTime) {
		this.measureTime = measureTime;
	}
	
	public boolean isHasGpsTimeDifference() {
		return hasGpsTimeDifference;
	}
	
	public void setHasGpsTimeDifference(boolean hasGpsTimeDifference) {
		this.hasGpsTimeDifference = hasGpsTimeDifference;
	}
	
	public long getGpsTimeDifference() {
		return gpsTimeDifference;
	}
	
	public void setGpsTimeDifference(long gpsTimeDifference) {
		this.gpsTimeDifference = gpsTimeDifference;
	}

	public int getSensorId() {
		return sensorId;
	}
	
	public void setSensorId(int sensorId) {
		this.sensorId = sensorId;
	}
	
	public int getPower() {
		return power;
	}
	
	public void setPower(int power) {
		this.power = power;
	}
	
	public int getResolution() {
		return resolution;
	}
	
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public MeasureLocation getLocation() {
		return location;
	}
	
	public void setLocation(MeasureLocation location) {
		this.location = location;
	}
	
}
