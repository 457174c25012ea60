package ec.europa.eu.smartmonitor.domain.interfaces;

import java.util.List;
import java.util.Map;

public interface ISessionUploaderDataSource
{
    List<IMeasure> getAllMeasuresToSend() throws Exception;
    Map<String, ISignalSource> getAllSourcesToSend() throws Exception;
    Map<Long, IMeasureSession> getSessionsToSend() throws Exception;

    Map<String, ISignalSource> getSourcesToSend(long sessionId) throws Exception;
    List<IMeasure> getMeasuresToSend(long sourceId) throws Exception;

    void setSessionUploaded(long sessionId, long serverSessionId) throws Exception;
    /**
     * As in setSessionUploaded, sources and measures are matched by their local id and given the
     * id the server assigned.
     */
    void setSourceUploaded(long sourceId, long serverSourceId) throws Exception;

    void setMeasureUploaded(long measureId, long serverMeasureId) throws Exception;


}
