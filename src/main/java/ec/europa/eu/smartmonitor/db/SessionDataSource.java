/*
 * Stores and reads the app's measurement data through an Android ContentResolver: sessions, cell
 * and Wi-Fi signal sources, signal measures and sensors. Writers fill ContentValues keyed by
 * column name, insert or update by content URI, and take a new row's id from the second path
 * segment of the URI returned by insert. Readers run a query, walk the cursor from first row to
 * past-last, and turn each row into a domain object with a cursorTo* helper. All calls use one
 * static Context and one singleton, both set by init, which must run first. Upload code picks rows
 * whose sent flag is not 1, then records the server id and sets the flag to 1.
 */
package ec.europa.eu.smartmonitor.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import ec.europa.eu.smartmonitor.beans.SensorBean;
import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasureSession;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionUploaderDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IStrenghMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ITelephonySource;
import ec.europa.eu.smartmonitor.domain.interfaces.IWifiSourceDetail;
import ec.europa.eu.smartmonitor.measures.Measure;
import ec.europa.eu.smartmonitor.measures.MeasureLocation;
import ec.europa.eu.smartmonitor.measures.MeasureSession;
import ec.europa.eu.smartmonitor.measures.StrenghTelephonyMeasure;
import ec.europa.eu.smartmonitor.measures.StrenghWiFiMeasure;
import ec.europa.eu.smartmonitor.measures.TelephonySource;
import ec.europa.eu.smartmonitor.measures.WifiSource;
import ec.europa.eu.smartmonitor.rest.Functional;
import ec.europa.eu.smartmonitor.utils.Avatar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionDataSource implements ISessionDataSource,ISessionUploaderDataSource
{
    /**
     * Singleton returned by getInstance; it stays null until init runs.
     */
    private static SessionDataSource instance;
    /**
     * Tag passed to SmartDebugUtils.logError; TAG below is used with android.util.Log.
     */
    private static String LOG_TAG = "SessionDataSource";
    /**
     * Static and shared by every instance. Every resolver call in this class goes through it, so
     * init or the constructor must have set it first.
     */
    private static Context context;
    private static String TAG = SessionDataSource.class.getSimpleName();
    
    /**
     * For testing purposes, it is possible to switch between test and production server.
     * 
     * The selected environment (test or prod) is stored through ConfigurationHelper.
     */
    public void SwitchSrmServer(boolean testEnabled)
    {
		// Nothing happens when the requested mode equals the stored one, so repeated calls with
		// the same flag do no work.
		boolean isUsingTestServer=ConfigurationHelper.isApplicationRunningInTest(context);
		if (isUsingTestServer!=testEnabled)
		{
	    	// Any exception from one step is logged and swallowed. The steps after it are skipped,
	    	// and the stored mode may already have changed.
	    	try 
	    	{	    		
	    		// The new mode is stored before the database, web configuration and avatars are
	    		// reloaded below.
	    		ConfigurationHelper.setApplicationRunningMode(context,testEnabled);
	    		
	    		// Reload database
	    		ContentResolver cr=context.getContentResolver();
	    		// The update passes no values and no selection; only the path tells the provider
	    		// what to do.
	    		Uri uri=Uri.parse("content://ec.europa.eu.smartmonitor.db.MeasureProvider/reloadDB");
	    		cr.update(uri, null, null, null);
	    		
	    		// Reload web service configuration
	    		Functional.Instance(context).invalidateSavedConfiguration(testEnabled);
	    		Functional.Instance(context).updateConfiguration(new Functional.OnConfigurationUpdated(){
					@Override
					public void configurationUpdated(boolean isSuccessful) {
						Log.i("testRest", "config update with success = " + isSuccessful);
						
					}});
	    		
	    		// Reload avatars
	    		Avatar.getInstance(context).reload();
			}
	    	catch (Exception e) 
	    	{
	    		SmartDebugUtils.logError(LOG_TAG,"SwitchSrmServer failed!",e);
			}
		}
    }
    
    /**
     * Returns null until init has been called.
     */
    public static SessionDataSource getInstance()
    {
    	return instance;
    }
    
    /**
     * Sets the shared context, then replaces any earlier singleton with a new one.
     */
    public static void init(Context context)
    {
    	SessionDataSource.context=context;
    	instance=new SessionDataSource(context);
    }
    
    /**
     * Also writes the static context, so constructing an instance directly changes the context
     * that every instance uses.
     */
    protected SessionDataSource(Context context) 
    {
    	SessionDataSource.context=context;
	}
    
    /**
     * Inserts a new session row with the sent flag, ended flag, source-sent flag and server
     * session id all at "0", and returns the local row id. Example: an inserted URI whose path is
     * /sessions/42 has segments ["sessions","42"], so the result is 42. Any failure, including a
     * null session, is rethrown with the session id or "null" in the message.
     */
    public long createNewSession(IMeasureSession session) throws Exception 
    {
        try
		{
	        ContentValues cv = new ContentValues();
	        // The start time is stored as a decimal string; cursorToSession reads it back with
	        // getLong.
	        cv.put("nSessionStart", String.valueOf(session.getBeginningTimeSession ()));
	        cv.put("sDeviceId", session.getDeviceId());
	        cv.put("sSoftwareCode", session.getCreatedBySoftwareCode());
	        cv.put("sSoftwareVer", session.getCreatedBySoftwareVersion());
	        cv.put("isSessionSended", "0");
	        cv.put("hServerSessionId", "0");
	        cv.put("isSourcesSended", "0");
	        cv.put("isSessionEnded", "0");
	        cv.put("sCountryIso", session.getCountryIso());
	        cv.put("sOperator", session.getNetworkOperator());
	        cv.put("sOperatorName", session.getNetworkOperatorName());
	        cv.put("nMinLocationLatitude", session.getMinLocationLatitude());
	        cv.put("nMinLocationLongitude", session.getMinLocationLongitude());
	        cv.put("nMaxLocationLatitude", session.getMaxLocationLatitude());
	        cv.put("nMaxLocationLongitude", session.getMaxLocationLongitude());
	        
	        
	        ContentResolver cr=context.getContentResolver();
	        Uri newUri = cr.insert(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI, cv);
	        // The id is parsed from the URI path, not from a cursor. A URI with fewer than two
	        // segments throws, and the exception is wrapped below.
	        return Long.parseLong(newUri.getPathSegments ().get(1));
		}
		catch (Exception ex)
		{
			throw new Exception("Error creating new session:" + (session!=null?session.getSessionId():"null"),ex);
		}
    }
        
    /**
     * Overwrites every session column from the in-memory object, including the server id and both
     * sent flags. The object must therefore hold the current upload state, or a stored flag is
     * reset. Returns the number of rows the provider updated, which is 0 when no row has that id.
     */
    public int updateSession(IMeasureSession session) throws Exception 
    {
		try 
		{
	        ContentValues cv = new ContentValues();
	        cv.put("nSessionStart", String.valueOf(session.getBeginningTimeSession ()));
	        cv.put("nSessionEnd", String.valueOf(session.getEndTimeSession ()));
	        cv.put("sDeviceId", session.getDeviceId());
	        cv.put("sSoftwareCode", session.getCreatedBySoftwareCode());
	        cv.put("sSoftwareVer", session.getCreatedBySoftwareVersion());
	        // Only the finished state sets the ended flag. Any other state writes "0", so a
	        // later update with a different state clears a flag that was set before.
	        cv.put("isSessionEnded", session.getSessionState() == IMeasureSession.SESSION_STATE_FINISHED ? "1" : "0");
	        cv.put("sCountryIso", session.getCountryIso());
	        cv.put("sOperator", session.getNetworkOperator());
	        cv.put("sOperatorName", session.getNetworkOperatorName());
	        // The server session id is written back on each update, so a value set earlier by
	        // setSessionUploaded survives only if the object carries it.
	        cv.put("hServerSessionId", String.valueOf(session.getServerSessionId ()));
	        cv.put("isSourcesSended", session.getIsSourcesSended() ? "1" : "0");
	        cv.put("isSessionSended", session.getIsSessionSended() ? "1" : "0");
	        
	        cv.put("nMinLocationLatitude", session.getMinLocationLatitude());
	        cv.put("nMinLocationLongitude", session.getMinLocationLongitude());
	        cv.put("nMaxLocationLatitude", session.getMaxLocationLatitude());
	        cv.put("nMaxLocationLongitude", session.getMaxLocationLongitude());
	        
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI, session.getSessionId());	        
	        
	        return cr.update(uri, cv, null, null);
		} 
		catch (Exception ex) 
		{
			throw new Exception("Error updating session:" + (session!=null?session.getSessionId():"null"),ex);
		}
    }

    /**
     * Inserts a source row linked to sessionId with server id "0" and measures-sent flag "0", then
     * returns the new local id parsed from the insert URI.
     */
    public long createNewSource(long sessionId, ISignalSource source) throws Exception 
    {
    	try 
    	{    		
	        ContentValues cv = new ContentValues();
	        cv.put("hSessionId", String.valueOf(sessionId));
	        cv.put("nTimeFound", String.valueOf(source.getCreationTime ()));
	        cv.put("sSourceUniqueIdentifier", source.getUniqueId());
	        cv.put("hServerId", "0");
	        cv.put("bIsMeasuresSended", "0");
	        // The flag is stored as 1 or 0. When it is 0, the difference column gets 0, and
	        // readers turn a 0 flag into Long.MAX_VALUE.
	        cv.put("bHasGpsTimeDifference", source.hasGpsTimeDifference()? 1:0 );	        
    		if(source.hasGpsTimeDifference()== true)
    		{
    			cv.put("nGpsTimeDifference", source.getGpsTimeDifference());
		        
    		}
    		else
    		{
    			cv.put("nGpsTimeDifference", 0);
    		}
    		
	        // The telephony check runs first, so a source that implements both interfaces is
	        // stored as "TEL". A source that implements neither gets no sType column.
	        if (source instanceof ITelephonySource)
	        {
	        	ITelephonySource tsource=(ITelephonySource)source;
	        	cv.put("sType","TEL" );
	        	cv.put("nTelNetworkType",String.valueOf(tsource.getNetworkType()) );
		        cv.put("nCid", String.valueOf(tsource.getCid()));
		        cv.put("nLac", String.valueOf(tsource.getLac()));
		        cv.put("nPsc", String.valueOf(tsource.getPsc()));
		        cv.put("nLteCi", String.valueOf(tsource.getLteCi()));
		        cv.put("nLtePci", String.valueOf(tsource.getLtePci()));
		        cv.put("nLteTac", String.valueOf(tsource.getLteTac()));
		        cv.put("nMcc", String.valueOf(tsource.getMcc()));
		        cv.put("nMnc", String.valueOf(tsource.getMnc()));
		        cv.put("nCdmaBaseStationLatitude", String.valueOf(tsource.getCdmaBaseStationLatitude()));
		        cv.put("nCdmaBaseStationLongitude", String.valueOf(tsource.getCdmaBaseStationLongitude()));
		        cv.put("nCdmaNetworkId", String.valueOf(tsource.getCdmaNetworkId()));
		        cv.put("nCdmaSystemId", String.valueOf(tsource.getCdmaSystemId()));
		        cv.put("nCdmaBaseStationId", String.valueOf(tsource.getCdmaBaseStationId()));
		        // String.valueOf on a null String gives the text "null", so missing operator or
		        // SIM names are stored as that four-letter string, not as SQL NULL.
		        cv.put("sOperatorAlphaShort", String.valueOf(tsource.getOperatorAlphaShort()));
		        cv.put("sOperatorAlphaLong", String.valueOf(tsource.getOperatorAlphaLong()));
		        cv.put("sOperatorNumber", String.valueOf(tsource.getOperatorNumber()));
		        cv.put("sSimOperatorNumber", String.valueOf(tsource.getSimOperatorNumber()));
		        cv.put("sSimOperatorName", String.valueOf(tsource.getSimOperatorName()));
		        cv.put("sSimCountryIso", String.valueOf(tsource.getSimCountryIso()));
	        }
	        else if (source instanceof IWifiSourceDetail)
	        {
	        	IWifiSourceDetail wsource=(IWifiSourceDetail)source;
	        	cv.put("sType","WIFI" );
	        	cv.put("sWifiBSSID", wsource.getBssid());
	        	cv.put("sWifiSSID", wsource.getSsid());
	        	cv.put("sWifiCapabilities", wsource.getCapabilities());
	        	cv.put("sWifiMacAddress", wsource.getMacAddress());
	        	cv.put("nWifiNetworkId", String.valueOf(wsource.getNetworkId()));
	        }
	        
	        ContentResolver cr=context.getContentResolver();
	        
	        Uri newUri = cr.insert(DBMeasureMetaData.SourcesTableMetaData.CONTENT_URI, cv);
	        return Long.parseLong(newUri.getPathSegments ().get(1));
	    }
    	catch (Exception ex)
    	{
    		throw new Exception("Error creating new source:" + (source != null ? source.getSourceId() : "null"),ex);
    	}
    }

    /**
     * Updates only the sent flag, the server id and the type-specific columns of an existing
     * source row, looked up by its source id. Session link, time found, GPS difference and (for
     * telephony) the SIM columns keep their stored values.
     */
    public void updateSource(ISignalSource newSource) throws Exception
    {
    	try 
    	{
	        ContentValues cv = new ContentValues();
	        // A Boolean in ContentValues is bound as 1 or 0 in SQLite. That is why the
	        // "bIsMeasuresSended <> 1" filters used by the upload queries work on this column.
	        cv.put("bIsMeasuresSended", newSource.isSended());
	        cv.put("hServerId", newSource.getServerId());
	        
	        
	        if (newSource instanceof ITelephonySource)
	        {
	        	ITelephonySource tsource=(ITelephonySource)newSource;
	        	cv.put("sType","TEL" );
	        	cv.put("nTelNetworkType",String.valueOf(tsource.getNetworkType()) );
		        cv.put("nCid", String.valueOf(tsource.getCid()));
		        cv.put("nLac", String.valueOf(tsource.getLac()));
		        cv.put("nPsc", String.valueOf(tsource.getPsc()));
		        cv.put("nLteCi", String.valueOf(tsource.getLteCi()));
		        cv.put("nLtePci", String.valueOf(tsource.getLtePci()));
		        cv.put("nLteTac", String.valueOf(tsource.getLteTac()));
		        cv.put("nMcc", String.valueOf(tsource.getMcc()));
		        cv.put("nMnc", String.valueOf(tsource.getMnc()));
		        cv.put("nCdmaBaseStationLatitude", String.valueOf(tsource.getCdmaBaseStationLatitude()));
		        cv.put("nCdmaBaseStationLongitude", String.valueOf(tsource.getCdmaBaseStationLongitude()));
		        cv.put("nCdmaNetworkId", String.valueOf(tsource.getCdmaNetworkId()));
		        cv.put("nCdmaSystemId", String.valueOf(tsource.getCdmaSystemId()));
		        cv.put("nCdmaBaseStationId", String.valueOf(tsource.getCdmaBaseStationId()));
		        cv.put("sOperatorAlphaShort", String.valueOf(tsource.getOperatorAlphaShort()));
		        cv.put("sOperatorAlphaLong", String.valueOf(tsource.getOperatorAlphaLong()));
		        cv.put("sOperatorNumber", String.valueOf(tsource.getOperatorNumber()));
	        }
	        else if (newSource instanceof IWifiSourceDetail)
	        {
	        	IWifiSourceDetail wsource=(IWifiSourceDetail)newSource;
	        	cv.put("sType","WIFI" );
	        	cv.put("sWifiBSSID", wsource.getBssid());
	        	cv.put("sWifiSSID", wsource.getSsid());
	        	cv.put("sWifiCapabilities", wsource.getCapabilities());
	        	cv.put("sWifiMacAddress", wsource.getMacAddress());
	        	cv.put("nWifiNetworkId", String.valueOf(wsource.getNetworkId()));
	        }
	        
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.SourcesTableMetaData.CONTENT_URI,newSource.getSourceId());
	        
	        cr.update(uri, cv, null, null);
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error updating source:" + (newSource != null ? newSource.getSourceId() : "null"),ex);
    	}
    }    
    
    /**
     * Marks one measure row as sent and stores its server record id. The row is found through
     * measure.getId().
     */
    public void setMeasureAsSended(IMeasure measure) throws Exception
    {
    	try
    	{
	        ContentValues cv = new ContentValues();
	        cv.put("bIsMeasuresSended", true);
	        cv.put("hServerId", measure.getServerRecordId());
	        
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, measure.getId());
	        cr.update(uri, cv, null, null);
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error updating measure",ex);
    	}
    }
    
    /**
     * Deletes every measure row already flagged as sent, across all sources and sessions.
     */
    public void deleteAllSentMeasures()
    {
    	ContentResolver cr=context.getContentResolver();
    	cr.delete(DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, "bIsMeasuresSended = 1", null);
    }
    
    public void deleteAllCellMeasures()
    {
    	ContentResolver cr=context.getContentResolver();
    	// Matches the literal type text 'TEL' in the measures table.
    	cr.delete(DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, "sType = 'TEL'", null);
    }
    
    public void deleteAllWifiMeasures()
    {
    	ContentResolver cr=context.getContentResolver();
    	// Matches the literal type text 'WIFI' in the measures table.
    	cr.delete(DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, "sType = 'WIFI'", null);
    }    
    
    /**
     * Inserts a measure under sourceId and returns its new local id. A negative sourceId skips the
     * insert and returns -1; for example, sourceId -1 gives -1 with no provider call. Sent flag
     * and server id start at "0", so the new row is picked up by getMeasuresToSend.
     */
    public long insertMeasure(long sourceId, IMeasure measure) throws Exception
    {
    	long insertId=-1;
    	try
    	{
	        if (sourceId>=0)
	        {
	            ContentValues cv = new ContentValues();
	            cv.put("bHasGpsTimeDifference", measure.hasGpsTimeDifference() ? 1 : 0);
	            if(measure.hasGpsTimeDifference())
	    		{
	    			cv.put("nGpsTimeDifference", measure.getGpsTimeDifference());
	    		}
	    		else
	    		{
	    			cv.put("nGpsTimeDifference", 0);
	    		}	            
	            cv.put("hSourceId", String.valueOf(sourceId));
	            cv.put("nMeasureTime", String.valueOf(measure.getTime ()));
	            // The measure must carry a strength object. This value fills the common dBm
	            // column, which cursorToMeasure applies after the type-specific fields.
	            cv.put("nStrenghInDbm", String.valueOf(measure.getStrengh().getStrenghtInDBm()));
	            // Without location info the location columns are left out of the insert, and the
	            // row holds whatever defaults the table gives them.
	            if (measure.getLocationInfo ()!=null)
	            {
	                cv.put("nLocationLongitude", String.valueOf(measure.getLocationInfo ().getLongitude()));
	                cv.put("nLocationLatitude", String.valueOf(measure.getLocationInfo ().getLatitude()));
	                cv.put("nLocationAltitude", String.valueOf(measure.getLocationInfo ().getAltitude()));
	                cv.put("nLocationAccuracy", String.valueOf(measure.getLocationInfo ().getAccuracy()));
	                cv.put("sLocationProvider", measure.getLocationInfo ().getProvider());
	            }
	
	            // The strength subtype decides sType and which column group is filled. A strength
	            // of neither type leaves sType unset.
	            if (measure.getStrengh() instanceof StrenghWiFiMeasure)
	            {
	                StrenghWiFiMeasure m=(StrenghWiFiMeasure)measure.getStrengh();
	                cv.put("sType",StrenghWiFiMeasure.TYPE);
	                cv.put("nWifiLinkSpeed", m.getLinkSpeed());
	                cv.put("nWifiRssi", m.getStrenghtInDBm());
	                cv.put("nWifiFreq", m.getFrequency());
	                cv.put("nWifiLinkSpeed", m.getLinkSpeed());
	            }
	            else if (measure.getStrengh() instanceof StrenghTelephonyMeasure)
	            {
	            	StrenghTelephonyMeasure m=(StrenghTelephonyMeasure)measure.getStrengh();
	                cv.put("sType",StrenghTelephonyMeasure.TYPE);
	                cv.put("nGsmOriginalSignalStrengh", m.getGsmSignalStrenght());
	                cv.put("nGsmBitRate", m.getGsmBitErrorRate());
	                cv.put("nStrenghGsmSignalBar", m.getStrenghtBarLevel());
	                cv.put("nCdmaEcIo", m.getCdmaEcIo());
	                cv.put("nEvdoEcIo", m.getEvdoEcIo());
	                cv.put("nNetworkType", m.getNetworkType());
	                cv.put("nLteTimeAdv", m.getLtetmadv());
	                cv.put("nEvdoDbm", m.getEvdoDbm());
	                cv.put("nEvdoSnr", m.getEvdoSnr());
	                cv.put("nSignalStrenghCode", m.getSignalStrenghCode());
	                cv.put("nStrenghGsmSignalBar", m.getStrenghtBarLevel());
	                cv.put("nUmtsEcio", m.getUmtsEcio());
	                cv.put("nUmtsRscp", m.getUmtsRscp());
	                cv.put("nLteCqi", m.getLteCqi());
	                cv.put("nLteRsrp", m.getLteRsrp());
	                cv.put("nLteSignalStrengh", m.getLteSignalStrengh());
	                // Roaming is stored as 1 or 0; cursorToMeasure treats only 1 as roaming.
	                cv.put("nInRoaming", m.isRoaming() ? 1 : 0);
	            }
	
	            cv.put("hServerId", "0");
	            cv.put("bIsMeasuresSended", "0");
	            
	            ContentResolver cr=context.getContentResolver();
	            Uri upsertedUri = cr.insert( DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, cv);
	            insertId = Long.parseLong(upsertedUri.getPathSegments ().get(1));
	        }
	        return insertId;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error insering measure",ex);
    	}
    }

	/**
	 * Returns every session row in the provider's order. Failures are logged with their message
	 * and a plain Exception is thrown, without the original cause.
	 */
	public List<IMeasureSession> getAllSession() throws Exception 
    {
		List<IMeasureSession> sessions= new ArrayList<IMeasureSession>();
		Cursor cursor=null;
		try
    	{
	        Uri uri = DBMeasureMetaData.SessionTableMetaData.CONTENT_URI; 
	        ContentResolver cr=context.getContentResolver();
	        cursor= cr.query(uri, null, null, null, null);
	        if (cursor!=null)
	        {
	            // On an empty cursor moveToFirst leaves it past the last row, so the loop does not
	            // run and an empty list is returned. The same holds for the other read loops in
	            // this class.
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	                sessions.add(cursorToSession(cursor));
	                cursor.moveToNext();
	            }
	        }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Error getting all sessions:"+ ex.getMessage());
            throw new Exception();
        }
        finally
        {
        	if (cursor!=null)
        		cursor.close();
        }
        return sessions;
    }

	/**
	 * Reads the sources of one session through the session's nested "signalsources" path. Results
	 * are keyed by unique id; a later row with the same key replaces the value but keeps the first
	 * key's position. Errors are logged, not thrown, so the caller gets whatever was collected
	 * before the failure, which may be an empty map.
	 */
	public Map<String,ISignalSource> getSources(long sessionId,long selectedId) throws Exception 
    {
        Map<String,ISignalSource> sources =new LinkedHashMap<String,ISignalSource>();
        Cursor cursor=null;
        try
    	{
    		Uri uri=Uri.parse(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI + "/" + String.valueOf(sessionId) + "/signalsources");
    		ContentResolver cr=context.getContentResolver();
    		cursor = cr.query(uri, null, null, null, null);
    		if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	                // The source whose row id equals selectedId is marked selected; all others are
	                // marked not selected.
	                ISignalSource source=cursorToSignalSource(cursor,selectedId);
	                sources.put(source.getUniqueId(),source);
	                cursor.moveToNext();
	            }
	        }
        }
        catch (Exception ex)
        {
        	SmartDebugUtils.logError(LOG_TAG,"Error getting sources by session id:" + sessionId, ex);
        }
        finally
        {
        	if (cursor!=null)
        	{
	        	try
	        	{
	        		cursor.close();
	        	}
	        	catch (Exception ex){}
        	}
        }
        return sources;
    }

	public List<IMeasure> getMeasures(long sourceId) throws Exception 
    {       
        // A null filter adds no extra condition, so for a positive sourceId this is every measure
        // of that source, newest first.
        return getFilteredMeasures(sourceId, null);
    }
	
	/**
	 * Loads one session by local id through an id-appended URI. When no row matches, the cursor
	 * has no current row, reading columns throws, and the exception is rethrown with the id. A
	 * null cursor gives null.
	 */
	public IMeasureSession getSessionById(long sessionId) throws Exception 
	{		
		Cursor cursor=null;
		IMeasureSession session;
		try
    	{
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI, sessionId);
	        ContentResolver cr=context.getContentResolver();
	        
	        session = null;
	        cursor= cr.query(uri, null, null, null, null);
	        if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            session =cursorToSession(cursor);
	        }
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting session id:" + sessionId,ex);
    	}
    	finally
    	{
    		if (cursor!=null)
    			cursor.close();
    	}        
        return session;
	}

	/**
	 * Reads a single value from the "lastid" path: column 0 of the first row. A null cursor gives
	 * 0; an empty cursor throws when read and is rethrown wrapped.
	 */
	public long getLastSessionId() throws Exception 
	{
		Cursor cursor=null;
		try
    	{
			Uri uri=Uri.parse(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI.toString() + "/lastid");
			ContentResolver cr=context.getContentResolver();
			cursor = cr.query(uri, null, null, null, null);
			
			long id=0;
			if (cursor!=null)
	        {
				cursor.moveToFirst();
				id=cursor.getLong(0);
			}
			return id;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting last session id:",ex);
    	}
    	finally
    	{
    		if (cursor!=null)
    			cursor.close();
    	}
	}

	public Map<String,ISignalSource> getSourcesByUniqueId(long sessionId, String UniqueId, long selectedId) throws Exception 
    {

        // The id is escaped into a quoted SQL literal. Example: O'x becomes 'O''x', and a null id
        // becomes the string 'null'. The session condition is added in getFilteredSources.
        return getFilteredSources(sessionId,"sSourceUniqueIdentifier = " + DatabaseUtils.sqlEscapeString(String.valueOf(UniqueId)), selectedId);
    }	
	
	public Map<String,ISignalSource> getTelephonySources(long sessionId,long selectedId) throws Exception
	{
		// Logs the requested session id before the query.
		Log.d(TAG, "Getting telephony source by session id " + String.valueOf(sessionId));
		return getFilteredSources(sessionId, "sType = 'TEL'",selectedId);
	}

	public Map<String,ISignalSource> getWifiSources(long sessionId,long selectedId) throws Exception 
    {        
        return getFilteredSources(sessionId, "sType = 'WIFI'",selectedId);
    }

	/**
	 * Sessions not yet uploaded, keyed by local row id and kept in query order.
	 */
	public Map<Long,IMeasureSession> getSessionsToSend() throws Exception 
    {
		return getFilteredSession("isSessionSended <> 1");
	}

	public Map<String,ISignalSource> getSourcesToSend(long sessionId) throws Exception 
	{
	    // selectedId 0 is passed, so a source is marked selected only if its row id is 0.
	    return getFilteredSources(sessionId, "bIsMeasuresSended <> 1", 0);
	}
	
	
	public Map<String,ISignalSource> getAllSourcesToSend() throws Exception 
	{
	    // Session id 0 skips the session condition in getFilteredSources, so unsent sources of all
	    // sessions are returned.
	    return getFilteredSources(0, "bIsMeasuresSended <> 1", 0);
	}	
		
    public List<IMeasure> getMeasuresToSend(long sourceId) throws Exception
    {
        return getFilteredMeasures(sourceId, "bIsMeasuresSended <> 1");
    }

    public List<IMeasure> getAllMeasuresToSend() throws Exception
    {
        // Source id 0 skips the source condition, so unsent measures of every source are returned,
        // newest first.
        return getFilteredMeasures(0, "bIsMeasuresSended <> 1");
    }

    public List<IMeasure> getAllWifiMeasures() throws Exception
    {
        return getFilteredMeasures(0, "sType = 'WIFI'");
    }

    public List<IMeasure> getAllGsmMeasures() throws Exception
    {
        return getFilteredMeasures(0, "sType = 'TEL'");
    }

    /**
     * Records the server-side id for a session and sets its sent flag to 1, so it drops out of
     * getSessionsToSend.
     */
    public void setSessionUploaded(long sessionId, long serverSessionId) throws Exception
    {
	    try
	    {
	        ContentValues pv = new ContentValues();
	
	        pv.put("hServerSessionId", serverSessionId);
	        pv.put("isSessionSended", 1);
	
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI, sessionId);
	        cr.update(uri, pv, null, null);
	    }
    	catch (Exception ex)
    	{
    		throw new Exception("Error setting session as uploaded. Session id:" + sessionId,ex);
    	}
    }

    /**
     * Stores the server id and sets the measures-sent flag to 1 on the source row, which removes
     * it from getSourcesToSend and getAllSourcesToSend.
     */
    public void setSourceUploaded(long sourceId, long serverSourceId) throws Exception
    {
    	try
    	{
	        ContentValues pv = new ContentValues();
	
	        pv.put("hServerId", serverSourceId);
	        pv.put("bIsMeasuresSended", 1);
	
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.SourcesTableMetaData.CONTENT_URI, sourceId);
	        cr.update(uri, pv, null, null);
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error setting source as uploaded. Source id:" + sourceId,ex);
    	}
    }

    /**
     * Same update as setMeasureAsSended, but takes bare ids instead of a measure object.
     */
    public void setMeasureUploaded(long measureId, long serverMeasureId) throws Exception
    {
    	try
    	{
	        ContentValues pv = new ContentValues();
	
	        pv.put("hServerId", serverMeasureId);
	        pv.put("bIsMeasuresSended", 1);
	
	        ContentResolver cr=context.getContentResolver();
	        Uri uri=ContentUris.withAppendedId(DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI, measureId);
	        cr.update(uri, pv, null, null);
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error setting measure as uploaded. Measure id:" + measureId,ex);
    	}
    }
   
    /**
     * Runs the given selection against the session table with the explicit COLUMNS projection and
     * keys each session by its _id. Any failure is rethrown with the filter text.
     */
    private Map<Long, IMeasureSession> getFilteredSession(String filter) throws Exception 
    {
    	Map<Long, IMeasureSession> sessions= new LinkedHashMap<Long, IMeasureSession>();
    	Cursor cursor=null;
    	try
    	{
	        Uri uri = DBMeasureMetaData.SessionTableMetaData.CONTENT_URI;
	        ContentResolver cr=context.getContentResolver();
	    	
	        cursor= cr.query(uri, DBMeasureMetaData.SessionTableMetaData.COLUMNS, filter, null, null);
	        if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	            	IMeasureSession session=cursorToSession(cursor);
	                sessions.put(getLong(cursor, "_id"),session);
	                cursor.moveToNext();
	            }
	        }    		
        }
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting filtered sessions, filter:" + filter,ex);
    	}
    	finally
    	{
	        if (cursor!=null)
	        	cursor.close();
    	}
        return sessions;
    }

    /**
     * Queries the source table with an optional session restriction. Only a positive sessionId
     * adds it: for sessionId 7 and filter "sType = 'TEL'" the selection is "hSessionId = 7 AND
     * sType = 'TEL'". With sessionId 7 and an empty filter it is just "hSessionId = 7". With
     * sessionId 0 the filter is used unchanged, and a null filter then returns every source.
     */
    private Map<String,ISignalSource> getFilteredSources(long sessionId, String filter, long selectedId) throws Exception 
    {
        Map<String,ISignalSource> sources = new LinkedHashMap<String,ISignalSource> ();
        Cursor cursor=null;
        try
    	{
	        Uri uri = DBMeasureMetaData.SourcesTableMetaData.CONTENT_URI;
	        if (sessionId>0)
	        {
	        	filter="hSessionId = " + String.valueOf(sessionId) + (TextUtils.isEmpty(filter) ? "" : " AND " + filter);
	        }
	        
	        ContentResolver cr=context.getContentResolver();
	        cursor= cr.query(uri, DBMeasureMetaData.SourcesTableMetaData.COLUMNS, filter, null, null);
	        if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	            	ISignalSource source=cursorToSignalSource(cursor,selectedId);
	                // Keyed by unique id, so two rows with one identifier collapse into a single
	                // entry holding the later row.
	                sources.put(source.getUniqueId(), source);
	                cursor.moveToNext();
	            }
	        }
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting filtered sources, filter:" + filter, ex);
    	}
    	finally
    	{
	        if (cursor!=null)
	        	cursor.close();
    	}
        return sources;
    }
    
    /**
     * Reads the "sourcesoptimized" view of the source table; the provider decides the rows.
     * selectedId is 0 here.
     */
    public Map<String,ISignalSource> getOptimizedSources() throws Exception 
    {
    	Map<String,ISignalSource> sources = new LinkedHashMap<String,ISignalSource> ();
    	Cursor cursor=null;
    	try
    	{
	        Uri uri=Uri.parse(DBMeasureMetaData.SourcesTableMetaData.CONTENT_URI.toString() + "/sourcesoptimized");
	        ContentResolver cr=context.getContentResolver();
	        cursor= cr.query(uri, DBMeasureMetaData.SourcesTableMetaData.COLUMNS, null, null, null);
	        
	        if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	                ISignalSource source=cursorToSignalSource(cursor, 0);
	                sources.put(source.getUniqueId(), source);
	                cursor.moveToNext();
	            }
	        }
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting optimized sources",ex);
    	}
    	finally
    	{
    		if (cursor!=null)
    			cursor.close();
    	}
        return sources;
    }    
    
	/**
	 * Session id and time are both sent as path segments, and the provider decides how the time
	 * limits the rows. Failures are rethrown with both values.
	 */
	public Map<String,ISignalSource> getLastMeasuredSources(long sessionId,long  time, long selectedId) throws Exception 
    {
    	Map<String,ISignalSource> sources=new LinkedHashMap<String,ISignalSource> ();
    	Cursor cursor = null;
    	try
    	{
    		Uri uri=Uri.parse(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI + "/" + String.valueOf(sessionId) + "/signalsources/lastmeasured/" + String.valueOf(time)) ;
    		ContentResolver cr=context.getContentResolver();
    		cursor = cr.query(uri, null, null, null, null);
    		if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	                ISignalSource source=cursorToSignalSource(cursor, selectedId);
	                sources.put(source.getUniqueId(), source);
	                cursor.moveToNext();
	            }
	        }
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting sources last measured: " + String.valueOf(sessionId) + " time: " + time,ex);
    	}
    	finally
    	{
    		if (cursor!=null)
    			cursor.close();
    	}
        return sources;
    }
    
    /**
     * Measure query shared by the public measure getters. A positive sourceId is ANDed in front of
     * the filter, as in getFilteredSources. Rows are ordered by _id descending, so the newest
     * measure comes first.
     */
    private List<IMeasure> getFilteredMeasures(long sourceId, String filter) throws Exception 
    {
        List<IMeasure> ret = new ArrayList<IMeasure>();
        Cursor cursor=null;
        try
    	{
	        Uri uri = DBMeasureMetaData.MeasuresTableMetaData.CONTENT_URI;
	        
	        if(sourceId>0)
	        {
		        filter="hSourceId = " + String.valueOf(sourceId)  + (TextUtils.isEmpty(filter) ? "" : " AND " + filter);
	        }
	        
	        ContentResolver cr=context.getContentResolver();
	        cursor= cr.query(uri,DBMeasureMetaData.MeasuresTableMetaData.COLUMNS,filter, null, "_id DESC");
	        if (cursor!=null)
	        {
	            cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	                ret.add(cursorToMeasure(cursor));
	                cursor.moveToNext();
	            }
	        }
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting filtered measures. Filter" + filter,ex);
    	}
    	finally
    	{
	        if (cursor!=null)
	        	cursor.close();
    	}
        return ret;
    }
    
    /**
     * Inserts a sensor row marked not sent and returns its new id. A creation time of 0 or less is
     * replaced by the current time in milliseconds.
     */
    public  long createNewSensor(SensorBean sensor) throws Exception
    {
   	 	try
   	 	{   		
	        ContentValues cv = new ContentValues();
	        cv.put("nCreationTime", sensor.getCreationTime() > 0 ? sensor.getCreationTime() : System.currentTimeMillis() );
	        cv.put("nMaximumRange", sensor.getMaximumRange());
	        cv.put("sName", sensor.getName());
	        cv.put("bIsSensorSended", 0);
	        cv.put("nType", sensor.getType());
	        cv.put("sVendor", sensor.getVendor());
	        cv.put("nVersion", sensor.getVersion());
	
	        ContentResolver cr=context.getContentResolver();
	        Uri newUri = cr.insert(DBMeasureMetaData.SensorsTableMetaData.CONTENT_URI, cv);
	        return Long.parseLong(newUri.getPathSegments ().get(1));
   	 	}
   	 	catch (Exception ex)
   	 	{
   	 		throw new Exception("Error creating new sensor",ex);
   	 	}
    }
    
    /**
     * Looks up a sensor of the given type through the "sensorsbytype" path and returns the first
     * matching row.
     */
    public SensorBean getSensorByType (final int type) throws Exception
    {
    	SensorBean ret= null;
    	try
    	{
    		Uri uri=Uri.parse("content://" + DBMeasureMetaData.AUTHORITY + "/sensorsbytype/" + String.valueOf(type));
    		ContentResolver cr=context.getContentResolver();
    		Cursor cursor = cr.query(uri, null, null, null, null);
    		// No sensor of that type gives null.
    		if (cursor != null && cursor.moveToFirst())
    		{
    			ret= cursorToSensor(cursor);
    		}
            return ret;
        }
        catch (Exception ex)
        {
        	throw new Exception("Error serching sensor. Type:" + type,ex);
        }
    }
    
    /**
     * getColumnIndex returns -1 for a column missing from the projection, and the read that
     * follows then throws. Every helper below relies on the query including that column.
     */
    private  long getLong(Cursor c, String columnName)
    {
    	return c.getLong(c.getColumnIndex(columnName));
    }
    
    private  int getInt(Cursor c, String columnName)
    {
    	return c.getInt(c.getColumnIndex(columnName));
    }
    
    private  double getDouble(Cursor c, String columnName)
    {
    	return c.getDouble(c.getColumnIndex(columnName));
    }
    
    private  float getFloat(Cursor c, String columnName)
    {
    	return c.getFloat(c.getColumnIndex(columnName));
    }
    
    private  String getString(Cursor c, String columnName)
    {
    	return c.getString(c.getColumnIndex(columnName));
    }
    
    /**
     * Builds a MeasureSession bound to this data source from the current cursor row. It also
     * restores the sent flag, the server session id and the location bounding box.
     */
    private  IMeasureSession cursorToSession(Cursor cur)throws Exception
    {
    	try
    	{
	        long id=getLong(cur,"_id");
	        long begin=getLong(cur,"nSessionStart");
	        long end=getLong(cur,"nSessionEnd");
	        
	        // A session that is not flagged as ended is running.
	        boolean running=getInt(cur,"isSessionEnded") == 0 ? true : false;
	        
	        
	        IMeasureSession session=new MeasureSession(this, 
	        		getString(cur,"sDeviceId"),
	        		getString(cur,"sSoftwareCode"),
	        		getString(cur,"sSoftwareVer"),
	        		getString(cur,"sCountryIso"),
	        		getString(cur,"sOperator"),
	        		getString(cur,"sOperatorName"),
	        		id,begin,end,running);
	        
	        // Any non-zero value counts as sent, matching the 1 written by setSessionUploaded.
	        session.setIsSessionSended(getInt(cur,"isSessionSended") != 0 ? true : false);
	        session.setServerSessionId(getLong(cur,"hServerSessionId"));
	        session.setMinMaxLocation(getDouble(cur,"nMinLocationLatitude")
	        		,getDouble(cur,"nMinLocationLongitude")
	        		,getDouble(cur,"nMaxLocationLatitude")
	        		,getDouble(cur,"nMaxLocationLongitude"));
	        
	        return session;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error converting cursor to Session",ex);
    	}
    }

    /**
     * Builds a WifiSource or TelephonySource from the current row, chosen by the sType text. Any
     * other type value returns null. It then sets the common fields: creation time, selection,
     * server id and sent flag.
     */
    private  ISignalSource cursorToSignalSource(Cursor cur, long selectedId) throws Exception
    {
    	try
    	{
	    	ISignalSource source=null;
	    	long sourceId=getLong(cur,"_id");
	    	String type=getString(cur,"sType");
	    	if (type.compareTo("WIFI")==0)
	        {
	    		String bssid=getString(cur,"sWifiBSSID");
	    		String ssid=getString(cur,"sWifiSSID");
	    		String cap=getString(cur,"sWifiCapabilities");
				int hasTimeDiff = getInt(cur,"bHasGpsTimeDifference");
				long gpsTimeDifference;
				
				// Flag 0 stores Long.MAX_VALUE as the "no difference" value, even though the
				// difference column holds 0 for that row.
				if(hasTimeDiff>0)
				{
					gpsTimeDifference = getLong(cur,"nGpsTimeDifference");
				}
				else
				{
					gpsTimeDifference = Long.MAX_VALUE;
				}					

	            source=new WifiSource(null, gpsTimeDifference, getLong(cur, "hSessionId"),sourceId, this, bssid, ssid,cap);
	            IWifiSourceDetail det=(IWifiSourceDetail)source;
	            det.setMacAddress(getString(cur,"sWifiMacAddress"));
	            det.setNetworkId(getInt(cur,"nWifiNetworkId"));
	            ((WifiSource) source).setTimeFound(getLong(cur,"nTimeFound"));
	        }
	        else if (type.compareTo("TEL")==0)
	        {
	        	// The value read here is passed to the constructor; setNetworkType below then sets
	        	// it from nTelNetworkType.
	        	int networkType=getInt(cur,"hSessionId");
				int hasTimeDiff = getInt(cur, "bHasGpsTimeDifference");

				long gpsTimeDiff = (hasTimeDiff > 0 ) ? getLong(cur, "nGpsTimeDifference") : Long.MAX_VALUE ; 
	        	source=new TelephonySource (context, null, gpsTimeDiff, getLong(cur, "hSessionId"), sourceId, this,networkType);
	            ITelephonySource det=(ITelephonySource)source;
	            det.setNetworkType(getInt(cur,"nTelNetworkType"));
	            det.setCdmaBaseStationLatitude(getInt(cur,"nCdmaBaseStationLatitude"));
	            det.setCdmaBaseStationLongitude(getInt(cur,"nCdmaBaseStationLongitude"));
	            det.setCdmaNetworkId(getInt(cur,"nCdmaNetworkId"));
	            det.setCdmaSystemId(getInt(cur,"nCdmaSystemId"));
	            det.setCdmaBaseStationId(getInt(cur,"nCdmaBaseStationId"));
	            det.setNetworkType(getInt(cur,"nTelNetworkType"));
	            det.setOperatorAlphaShort(getString(cur,"sOperatorAlphaShort"));
	            det.setOperatorAlphaLong(getString(cur,"sOperatorAlphaLong"));
	            det.setOperatorNumber(getString(cur,"sOperatorNumber"));
	            det.setSimOperatorNumber(getString(cur,"sSimOperatorNumber"));
	            det.setSimOperatorName(getString(cur,"sSimOperatorName"));
	            det.setSimCountryIso(getString(cur,"sSimCountryIso"));
	            det.setCid(getInt(cur,"nCid"));
	            det.setLac(getInt(cur,"nLac"));
	            det.setPsc(getInt(cur,"nPsc"));
	            det.setMnc(getInt(cur,"nMnc"));
	            det.setMcc(getInt(cur,"nMcc"));
	            det.setLteCi(getInt(cur,"nLteCi"));
	            det.setLtePci(getInt(cur,"nLtePci"));
	            det.setLteTac(getInt(cur,"nLteTac"));
	            
	            ((TelephonySource) source).setTimeFound(getLong(cur,"nTimeFound"));
	        }
	
	        if (source!=null)
	        {
	        	// nTimeFound fills both the creation time and the time found.
	        	source.setCreationTime(getLong(cur, "nTimeFound"));
		        // Example: with selectedId 12, the row with _id 12 is selected and every other row
		        // is cleared. That is why callers pass the id of the source they want highlighted.
		        if (sourceId==selectedId)
		        	source.setSelected(true);
		        else
		        	source.setSelected(false);
		        
		        source.setServerId(getLong(cur, "hServerId"));
		        // Any non-zero flag means the source's measures were sent.
		        source.setSended(getInt(cur, "bIsMeasuresSended") != 0 ? true : false);
	        }
	        return source;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error converting cursor to Sources",ex);
    	}
    }
    
    /**
     * Rebuilds a Measure from the current row. It always attaches a location built from the
     * location columns, and a strength object chosen by sType.
     */
    private  IMeasure cursorToMeasure(Cursor cur) throws Exception
    {
    	try
    	{
	   	// As for sources, a zero flag means no GPS time difference was recorded (Long.MAX_VALUE).
	   	long gpsTimeDifference = getInt(cur, "bHasGpsTimeDifference") > 0 ? getLong(cur, "nGpsTimeDifference") : Long.MAX_VALUE;
	   	IMeasure ret = new Measure(getLong(cur, "nMeasureTime"), gpsTimeDifference);
	    	// The id is read as an int, so it only matches the stored row id while that id fits in
	    	// 32 bits.
	    	ret.setId(getInt(cur, "_id"));
	        String type=getString(cur,"sType");
	        ret.setIsSended(getInt(cur, "bIsMeasuresSended") != 0 ? true : false);
	        ret.setServerRecordId (getInt(cur,"hServerId"));
	        MeasureLocation loc=new MeasureLocation(getLong(cur,"nMeasureTime"), 
	        										getDouble(cur,"nLocationLatitude"),
	        										getDouble(cur,"nLocationLongitude"),
	        										getDouble(cur,"nLocationAltitude"),
	        										getDouble(cur,"nLocationAccuracy"),
	        										getString(cur,"sLocationProvider"));
	        ret.setLocationInfo(loc);
	        ret.setTime(getLong(cur,"nMeasureTime"));
	        IStrenghMeasure strengh=null;
	        // A null type leaves the measure with no strength. Any non-null type other than the
	        // Wi-Fi one is read as telephony.
	        if (type!=null)
	        {
	            if (type.compareTo(StrenghWiFiMeasure.TYPE)==0)
	            {
	                strengh=new StrenghWiFiMeasure();
	                StrenghWiFiMeasure st=(StrenghWiFiMeasure)strengh;
	                st.setLinkSpeed(getInt(cur,"nWifiLinkSpeed"));
	                st.setFrequency(getInt(cur,"nWifiFreq"));
	                st.setStrenghtInRssi(getInt(cur, "nWifiRssi"));
	            }
	            else
	            {
	                strengh=new StrenghTelephonyMeasure();
	                StrenghTelephonyMeasure st=(StrenghTelephonyMeasure)strengh;
	                st.setNetworkType(getInt(cur, "nNetworkType"));
	                st.setLtetmadv(getInt(cur, "nLteTimeAdv"));
	                st.setCdmaEcIo(getDouble(cur, "nCdmaEcIo"));
	                st.setEvdoEcIo(getDouble(cur, "nEvdoEcIo"));
	                st.setEvdoSnr(getDouble(cur, "nEvdoSnr"));
	                st.setSignalStrenghCode(getInt(cur, "nSignalStrenghCode"));
	                st.forceStrenghBarLevel(getInt(cur, "nStrenghGsmSignalBar"));
	                st.setGsmBitErrorRate(getInt(cur, "nGsmBitRate"));
	                st.setGsmSignalStrenght(getInt(cur, "nGsmOriginalSignalStrengh"));
	                st.setUmtsEcio(getInt(cur, "nUmtsEcio"));
	                st.setUmtsRscp(getInt(cur, "nUmtsRscp"));
	                st.setLteCqi(getInt(cur, "nLteCqi"));
	                st.setLteRsrp(getInt(cur, "nLteRsrp"));
	                st.setLteSignalStrengh(getInt(cur, "nLteSignalStrengh"));
	                st.setNetworkType(getInt(cur, "nNetworkType"));
	                st.setLtetmadv(getInt(cur, "nLteTimeAdv"));
	                // Only a stored 1 means roaming, matching the 1 or 0 written by insertMeasure.
	                st.setIsRoaming(getInt(cur, "nInRoaming") == 1);
   	                
	            }
	        }
	
	        if (strengh!=null)
	        {
	            // The common dBm value is applied after the type-specific setters, then the
	            // strength is attached to the measure.
	            strengh.setStrenghtInDBm(getInt(cur,"nStrenghInDbm"));
	            ret.setStrengh(strengh);
	        }
	        return ret;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error converting cursor to Measure",ex);
    	}
    }
  
    /**
     * Maps one sensor row to a SensorBean; any positive sent value counts as sent.
     */
    private  SensorBean cursorToSensor(Cursor cursor)throws Exception
    {
    	SensorBean ret=new SensorBean();
    	try
    	{
	    	ret.setId(getLong(cursor, "_id"));
	    	ret.setCreationTime(getLong(cursor, "nCreationTime"));
	    	ret.setMaximumRange(getFloat(cursor, "nMaximumRange"));
	    	ret.setName(getString(cursor, "sName"));
	    	ret.setSended(getInt(cursor, "bIsSensorSended")>0);
	    	ret.setServerRecordId(getLong(cursor, "hServerId"));
	    	ret.setType(getInt(cursor, "nType"));
	    	ret.setVendor(getString(cursor, "sVendor"));
	    	ret.setVersion(getInt(cursor, "nVersion"));
	    	return ret;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error converting cursor to Sensor",ex);
    	}
    }

	/**
	 * Counts the measures of a session through its "measurescount" path. The result is column 0 of
	 * the first row, or 0 when the cursor is null or empty.
	 */
	public long getMeasureNumber(IMeasureSession session) throws Exception  
	{
		Cursor cursor=null;
		try
    	{
			Uri uri=Uri.parse(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI.toString() + "/" + session.getSessionId() + "/measurescount");
			ContentResolver cr=context.getContentResolver();
			cursor = cr.query(uri, null, null, null, null);
	        
			long num=0;
			if (cursor!=null)
	        {
				if (cursor.moveToFirst())
				{
					num= cursor.getLong(0);
				}
			}
			return num;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting measures count",ex);
    	}
    	finally
    	{
	        if (cursor!=null)
	        	cursor.close();
    	}
	}
	
	public long getCounterLocalCell() throws Exception
	{
		return getCounter("celllocalcount");
	}

	public long getCounterLocalCellToSend() throws Exception
	{
		return getCounter("celllocalcounttosend");
	}

	public long getCounterLocalWifi() throws Exception
	{
		return getCounter("wifilocalcount");
	}

	public long getCounterLocalWifiToSend() throws Exception
	{
		return getCounter("wifilocalcounttosend");
	}
	
	/**
	 * Reads a provider counter from a path under session 0. Example: "wifilocalcount" becomes
	 * CONTENT_URI + "/0/wifilocalcount". Returns 0 when there is no cursor or no row, and rethrows
	 * failures with the suffix named.
	 */
	public long getCounter(String contentUri) throws Exception  
	{
		Cursor cursor=null;
		try
    	{
			Uri uri=Uri.parse(DBMeasureMetaData.SessionTableMetaData.CONTENT_URI.toString() + "/0/" + contentUri);
			ContentResolver cr=context.getContentResolver();
			cursor = cr.query(uri, null, null, null, null);
	        
			long num=0;
			if (cursor!=null)
	        {
				if (cursor.moveToFirst())
				{
					num= cursor.getLong(0);
				}
			}
			return num;
    	}
    	catch (Exception ex)
    	{
    		throw new Exception("Error getting counter:" +  contentUri,ex);
    	}
    	finally
    	{
	        if (cursor!=null)
	        	cursor.close();
    	}
	}	
	
    /**
     * Copy the telephony information of a source from orig to dest (recall that
     * a source is only a set of characteristics that uniquely identifies a 
     * single cell or wifi network)
     * 
     * @param orig
     * @param dest
     * @throws Exception if orig is not a telephony source
     * @return true if anything was modified, false otherwise
     */
    public static boolean updateSourceInfo(ISignalSource orig,
			ISignalSource dest) throws Exception {
		// Compares field by field and copies only the values that should replace what dest holds.
		// Any copy sets isModified.
		boolean isModified = false;
		ITelephonySource destination;
		ITelephonySource source;

		// Only orig is type-checked; a dest that is not a telephony source fails at the cast below
		// with a ClassCastException.
		if (!(orig instanceof ITelephonySource)) {
			throw new Exception("Trying to adding/updating a non "
					+ "telephony measure to telephone source");
		}

		destination = (ITelephonySource) dest;
		source = (ITelephonySource) orig;

		// The PSC is copied whenever it differs or the destination's is 0. So a destination PSC of
		// 0 always reports a change, even when the source PSC is also 0.
		if (destination.getPsc() == 0
				|| destination.getPsc() != source.getPsc()) {
			destination.setPsc(source.getPsc());
			isModified = true;
		}

		// Each CDMA field is copied only when the source value is positive and differs from dest.
		// A zero or negative source value never overwrites a known one; for example source 0, dest
		// 55 leaves 55.
		if (source.getCdmaBaseStationLatitude() > 0
				&& source.getCdmaBaseStationLatitude() != destination
						.getCdmaBaseStationLatitude()) {
			destination
					.setCdmaBaseStationLatitude(source
							.getCdmaBaseStationLatitude());
			isModified = true;
		}

		if (source.getCdmaBaseStationLongitude() > 0
				&& source.getCdmaBaseStationLongitude() != destination
						.getCdmaBaseStationLongitude()) {
			destination
					.setCdmaBaseStationLongitude(source
							.getCdmaBaseStationLongitude());
			isModified = true;
		}

		if (source.getCdmaNetworkId() > 0
				&& source.getCdmaNetworkId() != destination.getCdmaNetworkId()) {
			destination.setCdmaNetworkId(source.getCdmaNetworkId());
			isModified = true;
		}

		if (source.getCdmaSystemId() > 0
				&& source.getCdmaSystemId() != destination.getCdmaSystemId()) {
			destination.setCdmaSystemId(source.getCdmaSystemId());
			isModified = true;
		}

		if (source.getCdmaBaseStationId() > 0
				&& source.getCdmaBaseStationId() != destination
						.getCdmaBaseStationId()) {
			destination.setCdmaBaseStationId(source.getCdmaBaseStationId());
			isModified = true;
		}

		// An operator name is copied only when the source value is non-blank and dest has none or
		// a different one. A blank or null source never erases a stored name.
		if (source.getOperatorAlphaLong() != null
				&& !source.getOperatorAlphaLong().trim().equals("")
				&& (destination.getOperatorAlphaLong() == null || (source
						.getOperatorAlphaLong().compareTo(
								destination.getOperatorAlphaLong()) != 0))) {
			destination.setOperatorAlphaLong(source.getOperatorAlphaLong());
			isModified = true;
		}

		if (source.getOperatorAlphaShort() != null
				&& !source.getOperatorAlphaShort().trim().equals("")
				&& (destination.getOperatorAlphaShort() == null || (source
						.getOperatorAlphaShort().compareTo(
								destination.getOperatorAlphaShort()) != 0))) {
			destination.setOperatorAlphaShort(source.getOperatorAlphaShort());
			isModified = true;
		}

		if ((source.getOperatorNumber() != null)
				&& (!source.getOperatorNumber().trim().equals(""))
				&& ((destination.getOperatorNumber() == null) || (source
						.getOperatorNumber().compareTo(
								destination.getOperatorNumber()) != 0))) {
			destination.setOperatorNumber(source.getOperatorNumber());
			isModified = true;
		}

		// A changed destination is marked not sent, so the upload code sends it again.
		if (isModified)
			destination.setSended(false);
		return isModified;
	}
}
