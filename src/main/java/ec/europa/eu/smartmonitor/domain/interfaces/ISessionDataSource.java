package ec.europa.eu.smartmonitor.domain.interfaces;

import java.util.List;
import java.util.Map;

public interface ISessionDataSource
{
	IMeasureSession getSessionById(long sessionId) throws Exception;
	List<IMeasureSession> getAllSession() throws Exception;

	long createNewSource(long sessionId, ISignalSource sourceInfo) throws Exception;
	void updateSource(ISignalSource source) throws Exception;


	/**
	 * selectedId is the id of the source to mark as selected, not a flag; every other source
	 * comes back unselected. time in getLastMeasuredSources is the earliest measure time.
	 */
	public Map<String, ISignalSource> getSourcesByUniqueId(long sessionId, String uniqueId, long selectedId) throws Exception;
	Map<String, ISignalSource> getSources(long sessionId, long selectedId) throws Exception;
    Map<String, ISignalSource> getWifiSources(long sessionId, long selectedId) throws Exception;
	Map<String, ISignalSource> getTelephonySources(long sessionId, long selectedId) throws Exception;
    Map<String, ISignalSource> getLastMeasuredSources(long sessionId, long time, long selectedId) throws Exception;

	List<IMeasure>  getMeasures(long sessionId) throws Exception;

	long createNewSession(IMeasureSession session) throws Exception;
	int updateSession(IMeasureSession session) throws Exception;

	long insertMeasure(long sessionId, IMeasure measure) throws Exception;

	/**
	 * Takes the whole session rather than its id, unlike the other per-session calls here.
	 */
	long getMeasureNumber(IMeasureSession session) throws Exception;

	public long getLastSessionId() throws Exception;

}
