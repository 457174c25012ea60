package ec.europa.eu.smartmonitor.utils.base;

import android.location.Location;
import android.location.LocationListener;

/**
 * Supplies the most recent suitable location and reports later changes to a registered listener.
 */
public interface ILastLocationFinder {
	
	/***
	 * Set a location Listener
	 * @param locationListener - the location listener
	 */
	void setChangedLocationListener(LocationListener locationListener);
	
	void cancel();
	
	/***
	 * Get the last best location
	 * @param minDistance
	 * @param minTime
	 * @return location The latest location available
	 */
	Location getLastBestLocation(int minDistance, long minTime);
}
