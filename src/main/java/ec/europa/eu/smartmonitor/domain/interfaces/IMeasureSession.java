package ec.europa.eu.smartmonitor.domain.interfaces;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.util.Map;

public interface IMeasureSession
{
	/**
	 * State values are not contiguous: FINISHED is 4, not 3, so compare against these constants
	 * rather than by range or order.
	 */
	static final int SESSION_STATE_NEW 					= 0;
	static final int SESSION_STATE_RUNNING				= 1;
	static final int SESSION_STATE_PAUSED  				= 2;
	static final int SESSION_STATE_FINISHED				= 4;


	String 		getUniqueId();

	long 		getSessionId();
	void 		setServerSessionId(long serverId);
	long 		getServerSessionId();

	long 		getBeginningTimeSession();

	Map<String, ISignalSource>  getSources();
	Map<String, ISignalSource>  getWifiSources();
	Map<String, ISignalSource>  getTelephonySources();
    /**
     * Takes a time span in milliseconds, unlike the data source version of this call, which takes
     * a source type and a selection flag.
     */
    Map<String, ISignalSource>  getLastMeasuredSources(long timeLimitMilliseconds);

	String 		getCreatedBySoftwareVersion();
	void 		setCreatedBySoftwareVersion(String version);

	String 		getCreatedBySoftwareCode();
	void 		setCreatedBySoftwareCode(String softwareCode);

	String 		getNetworkOperator();
	void 		setNetworkOperator(String string);

	String 		getNetworkOperatorName();
	void 		setNetworkOperatorName(String string);

	String 		getCountryIso();
	void 		setCountryIso(String string);

	String 		getOperatingSystemVersion();
	void 		setOperatingSystemVersion(String string);

	String 		getDeviceId();
	void 		setDeviceId(String string);

	int 		getSessionState();

	boolean 	SaveSession();
	void 		Stop() throws Exception;
	ISignalSource AddSource(ISignalSource trace, boolean selected) throws Exception;
	ISignalSource AddSource(ISignalSource trace) throws Exception;


	ISignalSource createWifiSource(final Location location, long sourceId, String ssid, String bssid, String caps);
	ISignalSource createTelephonySource(final Location location, long sourceId, TelephonyManager telManager, Context context);

	boolean getIsSourcesSended();
	void setIsSessionSended(boolean isSended);
	boolean getIsSessionSended();

	long    getTotMeasures();

	long		getEndTimeSession();

	double getMinLocationLatitude();
	double getMinLocationLongitude();
	double getMaxLocationLatitude();
	double getMaxLocationLongitude();
	/**
	 * Argument order differs from the getters: both latitudes come first, then both longitudes,
	 * each as min then max.
	 */
	void   setMinMaxLocation(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude);
	boolean updateMinMaxLocation(Location location);


}
