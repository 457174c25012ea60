/*
 * Declares one signal source in a session, known by a unique string id, a local source id and a
 * server id, holding its measures, a type, a GPS time difference, a selected flag and a sent flag.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

import java.util.List;

public interface ISignalSource
{

	void 		setCreationTime(long time);
	long 		getCreationTime();

	long 		getSourceId();
	/**
	 * The session id has a setter but no getter here.
	 */
	void 		setSessionId(long sessionId);
	void 		setSourceId(long sourceId);

	void 		setServerId(long serverId);
	long 		getServerId();

	String 		getUniqueId() ;

	List<IMeasure> 	getMeasures() ;
	/**
	 * This overload stores the measure under the given source id, which need not be this source's.
	 */
	void 			addMeasure(IMeasure measure, long sourceId) throws Exception;
    void 			addMeasure(IMeasure measure) throws Exception;


	String 		getType() ;
	IMeasure 	getLastMeasure() throws Exception;

	void 		setHasGpsTimeDifference(boolean hasGpsTimeDifference);
	boolean 	hasGpsTimeDifference();

	void 		setGpsTimeDifference(long gpsTimeDifference);
	long 		getGpsTimeDifference();

	void 		setSelected(boolean selected);
	boolean 	isSelected();

	void 		setSended(boolean isSended);
	boolean		isSended();
	double[] measureToArray();
	double[] timeToArray();

	boolean updateSourceInfo(ISignalSource source) throws Exception;
}
