/*
 * Plain holder for one sensor's name, vendor, type, version, maximum range and creation time, each
 * with a getter and a setter and no checks. These fields match the nCreationTime, nType, sVendor,
 * nVersion, nMaximumRange and sName columns of SensorsTableMetaData.
 */
package ec.europa.eu.smartmonitor.beans;

/**
 * A device sensor, as one row of the sensors table.
 */
public class SensorBean extends SynchedObjectBean {

	private long creationTime;
	private float maximumRange;
	private String name;
	private int type;
	private String vendor;
	private int version;

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public float getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(float maximumRange) {
		this.maximumRange = maximumRange;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
