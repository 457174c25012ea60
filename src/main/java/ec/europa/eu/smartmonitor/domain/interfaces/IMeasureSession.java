/*
 * Declares a measuring session that holds signal sources in maps keyed by string, its state,
 * software, device and network details, and a latitude/longitude box of visited locations. Sources
 * are added through the two AddSource overloads or built by the create methods from Wi-Fi scan
 * values or a TelephonyManager. SaveSession and Stop act on the whole session. A local session id
 * sits beside a server id, and sent flags track upload progress.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import java.util.Map;

public interface IMeasureSession
{
	/**
	 * Values meant for getSessionState; the sequence jumps from 2 to 4 and skips 3.
	 */
	static final int SESSION_STATE_NEW 					= 0;
	static final int SESSION_STATE_RUNNING				= 1;
	static final int SESSION_STATE_PAUSED  				= 2;
	static final int SESSION_STATE_FINISHED				= 4;


	String 		getUniqueId();

	long 		getSessionId();
	/**
	 * The server id has a setter, but the local id from getSessionId has none here;
	 * ISessionUploaderDataSource.setSessionUploaded takes both ids together.
	 */
	void 		setServerSessionId(long serverId);
	long 		getServerSessionId();

	long 		getBeginningTimeSession();

	Map<String, ISignalSource>  getSources();
	Map<String, ISignalSource>  getWifiSources();
	Map<String, ISignalSource>  getTelephonySources();
    /**
     * Sources with a measure taken at or after time, in milliseconds; unlike the data source
     * version of this call, the session and the selected source come from this session.
     */
    Map<String, ISignalSource>  getLastMeasuredSources(long time);

	String 		getCreatedBySoftwareVersion();
	void 		setCreatedBySoftwareVersion(String version);

	String 		getCreatedBySoftwareCode();
	void 		setCreatedBySoftwareCode(String softwareCode);

	String 		getNetworkOperator();
	void 		setNetworkOperator(String networkOperator);

	String 		getNetworkOperatorName();
	void 		setNetworkOperatorName(String networkOperatorName);

	String 		getCountryIso();
	void 		setCountryIso(String countryIso);

	String 		getOperatingSystemVersion();
	void 		setOperatingSystemVersion(String operatingSystemVersion);

	String 		getDeviceId();
	void 		setDeviceId(String deviceId);

	int 		getSessionState();

	boolean 	SaveSession();
	void 		Stop() throws Exception;
	ISignalSource AddSource(ISignalSource trace, boolean selected) throws Exception;
	ISignalSource AddSource(ISignalSource trace) throws Exception;


	ISignalSource createWifiSource(final Location location, long timeDifference, String bssid, String ssid, String caps);
	ISignalSource createTelephonySource(final Location location, long timeDifference, TelephonyManager telManager, Context context);

	/**
	 * Sources and the session carry separate sent flags, and only the session flag has a setter
	 * here.
	 */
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
	 * Arguments follow the order of the getters: both minimums first, then both maximums, each as
	 * latitude then longitude.
	 */
	void   setMinMaxLocation(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude);
	/**
	 * Takes a single Location at a time, unlike setMinMaxLocation, which replaces all four bounds
	 * at once.
	 */
	boolean updateMinMaxLocation(Location location);


}
