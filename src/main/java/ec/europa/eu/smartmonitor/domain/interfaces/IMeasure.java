/*
 * Declares one signal measurement: a local id and a server record id, a strength reading, a time
 * with an optional GPS time difference and its presence flag, a location, and a flag marking
 * whether it was sent.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

import ec.europa.eu.smartmonitor.measures.MeasureLocation;

public interface IMeasure
{
	long			getId();
	void			setId(long Id);

	long			getServerRecordId();
	void			setServerRecordId(long serverId);

	IStrenghMeasure	getStrengh();
	void			setStrengh(IStrenghMeasure strengh);

	long 			getTime();
	void 			setTime(long time);

	long 			getGpsTimeDifference();
	void			setGpsTimeDifference(long timeOffSet);

	MeasureLocation	getLocationInfo();
	void			setLocationInfo(MeasureLocation locationInfo);

	void            setHasGpsTimeDifference(boolean hasGpsTimeDifference);
	boolean         hasGpsTimeDifference();

	void setIsSended(boolean isSended);
	boolean isSended();

}
