/*
 * Represents one measuring session: its device, software and operator details, begin and end
 * times, state, and a bounding box of the positive coordinates seen so far. Signal sources and
 * measure counts live in an ISessionDataSource keyed by the session id. getSources loads them once
 * into a cache, which AddSource extends on insert and clears when a stored source's info changes.
 * The session gets its id from the store on the first SaveSession, and AddSource tags each source
 * with the current id, which is -1 before that. createWifiSource and createTelephonySource build
 * unsaved sources from platform readings for AddSource to register.
 */
package ec.europa.eu.smartmonitor.measures;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasureSession;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ITelephonySource;
import ec.europa.eu.smartmonitor.domain.interfaces.IWifiSourceDetail;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for a measuring session
 */
public class MeasureSession implements  IMeasureSession{

    private  String LOG_TAG = "MeasureSession";
    private String countryIso;
    private String deviceId;
    private String networkOperatorName;
    private String networkOperator;
    private String operatingSystemVersion;
    private String createdBySoftwareCode;
    private String createdBySoftwareVersion;
    private double minLocationLatitude;
    private double minLocationLongitude;
    private double maxLocationLatitude;
    private double maxLocationLongitude;
    private ISessionDataSource dataSource;
    /**
     * -1 means the session has not been stored yet; SaveSession replaces it with the id returned
     * by the store.
     */
    long hSessionId = -1;
    private long beginningTimeSession = -1;
    private long endTimeSession = -1;
    /**
     * Only the constructor and Stop change the state: running or finished from the constructor,
     * finished from Stop.
     */
    private int sessionState = SESSION_STATE_NEW;
    private boolean isSessionSended = false;
    private long serverSessionId = -1L;
    /**
     * Passed to the store as a filter when sources are loaded; 0 until AddSource is called with
     * isSelected true.
     */
    private long selectedSourceId = 0;
    /**
     * Lazily loaded by getSources; writes happen under localCacheSourceSync, and setting it to
     * null forces the next getSources call to reload it.
     */
    Map<String, ISignalSource> localCacheSource = null;
    final Object localCacheSourceSync = new Object();


    /**
     * The bounding box starts at 0 in every field and the operating system version stays null
     * until their setters are called.
     */
    public MeasureSession(ISessionDataSource source, String device, String softwarecode, String softwareVersion,
                          String theCountryIso,
                          String theNetworkOperator,
                          String theNetworkOperatorName,
                          long id,
                          long begin,
                          long end,
                          boolean running) {
        this.deviceId = device;
        this.createdBySoftwareCode = softwarecode;
        this.createdBySoftwareVersion = softwareVersion;
        this.dataSource = source;
        this.hSessionId = id;
        this.beginningTimeSession = begin;
        this.endTimeSession = end;
        this.sessionState = running ? SESSION_STATE_RUNNING : SESSION_STATE_FINISHED;

        this.countryIso = theCountryIso;
        this.networkOperator = theNetworkOperator;
        this.networkOperatorName = theNetworkOperatorName;
    }



    /**
     * The decimal text of the local id, so "-1" for a session that has not been saved.
     */
    public String getUniqueId() {
        return String.valueOf(hSessionId);
    }

    /**
     * Loads the sources from the store only when the cache is empty, then returns the cached map
     * itself, so callers that modify it change the cache. If loading throws, the error is logged
     * and null is returned.
     */
    public Map<String, ISignalSource> getSources() {
        Map<String, ISignalSource> ret = null;
        try {
            if (localCacheSource == null) {
                synchronized (localCacheSourceSync) {
                    localCacheSource = this.dataSource.getSources(this.hSessionId, selectedSourceId);
                }
            }
            ret = localCacheSource;
        } catch (Exception ex) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading All Sources: " + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Asks the store directly on every call, bypassing the cache, and passes 0 as the
     * selected-source filter instead of selectedSourceId. Returns null if the store throws.
     */
    public Map<String, ISignalSource> getSourcesById(String uniqueSourceId) {
        Map<String, ISignalSource> ret = null;
        try {
            ret = this.dataSource.getSourcesByUniqueId(this.hSessionId, uniqueSourceId, 0L);
        } catch (Exception ex) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading Sources by id: " + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Keeps only the cached entries whose value is an ITelephonySource, in the cache's iteration
     * order, in a new map.
     */
    public Map<String, ISignalSource> getTelephonySources() {
        LinkedHashMap<String, ISignalSource> ret = new LinkedHashMap<String, ISignalSource>();

        for (Map.Entry<String, ISignalSource> entry : getSources().entrySet()) {
            if (entry.getValue() instanceof ITelephonySource) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    /**
     * Same filtering as getTelephonySources, but keeping sources that implement IWifiSourceDetail.
     */
    public Map<String, ISignalSource> getWifiSources() {
        LinkedHashMap<String, ISignalSource> ret = new LinkedHashMap<String, ISignalSource>();

        for (Map.Entry<String, ISignalSource> entry : getSources().entrySet()) {
            if (entry.getValue() instanceof IWifiSourceDetail) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    /**
     * Unlike the other readers, a store failure yields an empty map rather than null.
     */
    public Map<String, ISignalSource> getLastMeasuredSources(long time) {
        Map<String, ISignalSource> ret = null;
        try {
            ret = this.dataSource.getLastMeasuredSources(this.hSessionId,
                    time, selectedSourceId);
        } catch (Exception ex) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading last measured source: " + ex.getMessage(), ex);
            ret = new HashMap<String, ISignalSource>();
        }
        return ret;
    }


    /**
     * register the session end in the object, stopping the whole session
     */
    public void Stop() throws Exception {
        // End time is the current wall-clock time and the state becomes finished, as in the
        // constructor. Storage errors reach the caller after these fields have already changed.
        Date dt = new Date();
        this.endTimeSession = dt.getTime();
        this.sessionState = SESSION_STATE_FINISHED;
        this.dataSource.updateSession(this);
    }

    /**
     * get the Id
     */
    public final long getSessionId() {
        return this.hSessionId;
    }

    /**
     * get the current state of the session
     */
    public final int getSessionState() {
        return this.sessionState;
    }

    /**
     * get the start time
     */
    public final long getBeginningTimeSession() {
        return this.beginningTimeSession;
    }

    /**
     * get the end time
     */
    public final long getEndTimeSession() {
        return endTimeSession;
    }

    /**
     * The first call inserts the session and adopts the store's id; later calls update the
     * existing record. Storage errors are logged, not thrown, and the result is true in both
     * cases.
     */
    public final boolean SaveSession() {
        try {
            if (this.hSessionId == -1) {
                this.hSessionId = this.dataSource.createNewSession(this);
            } else {
                this.dataSource.updateSession(this);
            }
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error saving session " + e.getMessage(), e);
        }
        return true;
    }

    public final String getCountryIso() {
        return countryIso;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getNetworkOperatorName() {
        return networkOperatorName;
    }

    public final String getNetworkOperator() {
        return networkOperator;
    }

    public final String getOperatingSystemVersion() {
        return operatingSystemVersion;
    }

    public final String getCreatedBySoftwareCode() {
        return createdBySoftwareCode;
    }

    public final String getCreatedBySoftwareVersion() {
        return createdBySoftwareVersion;
    }

    public final boolean getIsSessionSended() {
        return isSessionSended;
    }

    /**
     * True only when every cached source reports that it was sent; an empty source map also gives
     * true.
     */
    public final boolean getIsSourcesSended() {
        Map<String, ISignalSource> sources = getSources();
        for (Map.Entry<String, ISignalSource> entry : sources.entrySet()) {
            if (!entry.getValue().isSended())
                return false;
        }
        return true;
    }

    public final long getServerSessionId() {
        return serverSessionId;
    }

    public final double getMinLocationLatitude() {
        return minLocationLatitude;
    }

    public final double getMinLocationLongitude() {
        return minLocationLongitude;
    }

    public final double getMaxLocationLatitude() {
        return maxLocationLatitude;
    }

    public final double getMaxLocationLongitude() {
        return maxLocationLongitude;
    }

    /**
     * Only strictly positive coordinates are considered. Because the minimum fields start at 0, a
     * positive value can never go below them, so the fixup at the end copies the first maximum
     * into the minimum. Example: on a fresh session, latitude 45.2 sets the maximum to 45.2 and
     * the fixup sets the minimum to 45.2; a later 44.9 then lowers the minimum to 44.9. The result
     * is true when any of the four comparisons moved a bound.
     */
    public final boolean updateMinMaxLocation(Location loc) {
        boolean ret = false;
        if (loc != null) {
            if (loc.getLatitude() > 0 && minLocationLatitude > loc.getLatitude()) {
                minLocationLatitude = loc.getLatitude();
                ret = true;
            }
            if (loc.getLongitude() > 0 && minLocationLongitude > loc.getLongitude()) {
                minLocationLongitude = loc.getLongitude();
                ret = true;
            }
            if (loc.getLatitude() > 0 && maxLocationLatitude < loc.getLatitude()) {
                maxLocationLatitude = loc.getLatitude();
                ret = true;
            }
            if (loc.getLongitude() > 0 && maxLocationLongitude < loc.getLongitude()) {
                maxLocationLongitude = loc.getLongitude();
                ret = true;
            }

            if (minLocationLatitude == 0 && maxLocationLatitude > 0)
                minLocationLatitude = maxLocationLatitude;

            if (minLocationLongitude == 0 && maxLocationLongitude > 0)
                minLocationLongitude = maxLocationLongitude;
        }
        return ret;
    }

    /**
     * Same bounding-box update as the Location overload, applied to a stored MeasureLocation.
     */
    public final boolean updateMinMaxLocation(MeasureLocation loc) {
        boolean ret = false;
        if (loc != null) {
            if (loc.getLatitude() > 0 && minLocationLatitude > loc.getLatitude()) {
                minLocationLatitude = loc.getLatitude();
                ret = true;
            }
            if (loc.getLongitude() > 0 && minLocationLongitude > loc.getLongitude()) {
                minLocationLongitude = loc.getLongitude();
                ret = true;
            }
            if (loc.getLatitude() > 0 && maxLocationLatitude < loc.getLatitude()) {
                maxLocationLatitude = loc.getLatitude();
                ret = true;
            }
            if (loc.getLongitude() > 0 && maxLocationLongitude < loc.getLongitude()) {
                maxLocationLongitude = loc.getLongitude();
                ret = true;
            }

            if (minLocationLatitude == 0 && maxLocationLatitude > 0)
                minLocationLatitude = maxLocationLatitude;

            if (minLocationLongitude == 0 && maxLocationLongitude > 0)
                minLocationLongitude = maxLocationLongitude;
        }
        return ret;
    }

    /**
     * Overwrites all four bounds without checks; a later update compares new points against these
     * values.
     */
    public void setMinMaxLocation(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        minLocationLongitude = minLongitude;
        minLocationLatitude = minLatitude;
        maxLocationLongitude = maxLongitude;
        maxLocationLatitude = maxLatitude;
    }

    public final void setCountryIso(String value) {
        this.countryIso = value;
    }

    public final void setDeviceId(String value) {
        this.deviceId = value;
    }

    public final void setNetworkOperatorName(String value) {
        this.networkOperatorName = value;
    }

    public final void setNetworkOperator(String value) {
        this.networkOperator = value;
    }

    public final void setOperatingSystemVersion(String value) {
        this.operatingSystemVersion = value;
    }

    public final void setCreatedBySoftwareCode(String value) {
        this.createdBySoftwareCode = value;
    }

    public final void setCreatedBySoftwareVersion(String value) {
        this.createdBySoftwareVersion = value;
    }

    public final void setIsSessionSended(boolean value) {
        this.isSessionSended = value;
    }

    public final void setServerSessionId(long value) {
        this.serverSessionId = value;
    }

    public long getTotMeasures() {
        long ret = 0;
        try {
            ret = dataSource.getMeasureNumber(this);
        } catch (Exception ex) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading number of measures: " + ex.getMessage(), ex);
        }
        return ret;
    }

    /**
     * Sources without a unique id are ignored. When isSelected is set, the id of the stored or
     * merged source becomes the filter that getSources uses the next time its cache loads. The
     * argument is returned, not the merged instance.
     */
    public ISignalSource AddSource(ISignalSource source, boolean isSelected)
            throws Exception {
        if (source.getUniqueId() != null && !source.getUniqueId().equals("")) {
            ISignalSource insertedSource = AddSource(source);
            if (isSelected) {
                this.selectedSourceId = insertedSource.getSourceId();
            }
        }
        return source;
    }

    /**
     * Looks the unique id up in the store. If the store has no entry, the source is inserted and
     * added to the cached map. If it has one, the new readings are merged into the stored
     * instance, and the cache is cleared when the merge reports a change. If the lookup fails, it
     * returns null and nothing is stored.
     */
    public ISignalSource AddSource(ISignalSource source) throws Exception {
        if (source != null && source.getUniqueId() != null && !source.getUniqueId().equals("")) {
            String uniqueId = source.getUniqueId();

            Map<String, ISignalSource> sources = getSourcesById(uniqueId);
            if (sources != null && sources.get(uniqueId) == null) {
                // The session id is set before createNewSource, since the store receives the
                // source object itself.
                source.setSessionId(hSessionId);
                long sourceid = this.dataSource.createNewSource(hSessionId, source);
                source.setSourceId(sourceid);

                // getSources loads the cache first if it is empty, so the new source joins the
                // freshly loaded map.
                this.getSources().put(uniqueId, source);
            } else if (sources != null) {
                ISignalSource actual = sources.get(uniqueId);
                if (actual.updateSourceInfo(source)) {
                    synchronized (localCacheSourceSync) {
                        localCacheSource = null;
                    }
                }
                // From here on, callers work with the instance already known to the store.
                source = actual;
            }
        }
        return source;
    }

    /**
     * The source id is -1 until AddSource stores the source.
     */
    public ISignalSource createWifiSource(Location loc, long timeDifference, String theBssid, String theSsid,
                                          String theCapabilities) {
        return new WifiSource(loc, timeDifference, this
                .getSessionId(), -1L, this.dataSource, theBssid, theSsid, theCapabilities);
    }

    /**
     * On API 16 and later, the cell identity comes from getAllCellInfo; otherwise, or if any step
     * of that throws, it comes from the legacy getCellLocation. Operator and SIM fields are filled
     * from the TelephonyManager in every case.
     */
    @SuppressLint("NewApi")
    public ISignalSource createTelephonySource(Location loc, long timeDifference, TelephonyManager tm, Context ctx) {
        TelephonySource ret = new TelephonySource(ctx,loc, timeDifference, this
                .getSessionId(), -1L, this.dataSource, tm.getNetworkType());
        boolean hasSuccesUsingNewApiCalls = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                List<CellInfo> cellList = tm.getAllCellInfo();
                // Only the first reported cell is used; a null or empty list throws here and sends
                // control to the legacy path.
                CellInfo cellInfo = cellList.get(0);
                if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte cellIdentity = ((CellInfoLte) cellInfo).getCellIdentity();
                    ret.setLteCi(cellIdentity.getCi());
                    ret.setLtePci(cellIdentity.getPci());
                    ret.setLteTac(cellIdentity.getTac());
                    ret.setMcc(cellIdentity.getMcc());
                    ret.setMnc(cellIdentity.getMnc());

                } else if (cellInfo instanceof CellInfoCdma) {
                    CellIdentityCdma cellIdentity = ((CellInfoCdma) cellInfo).getCellIdentity();
                    ret.setCdmaBaseStationLatitude(cellIdentity.getLatitude());
                    ret.setCdmaBaseStationLongitude(cellIdentity.getLongitude());
                    ret.setCdmaNetworkId(cellIdentity.getNetworkId());
                    ret.setCdmaSystemId(cellIdentity.getSystemId());
                    ret.setCdmaBaseStationId(cellIdentity.getBasestationId());

                    try {
                        // The CDMA identity carries no MCC or MNC, so the home operator numeric
                        // property is read through reflection on SystemProperties. Its first three
                        // digits become the MCC and the rest the MNC, so "310004" gives 310 and 4.
                        Class c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        String homeOperator = (String)get.invoke(c, "ro.cdma.home.operator.numeric");
                        String mcc=homeOperator.substring(0, 3);
                        String mnc=homeOperator.substring(3);
                        ret.setMcc(Integer.parseInt(mcc));
                        ret.setMnc(Integer.parseInt(mnc));

                    } catch (Exception e) {
                        // If this fallback also throws, for example on text shorter than three
                        // characters, the outer catch switches to the legacy path.
                        TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                        String networkOperator = tel.getNetworkOperator();
                        if (networkOperator != null) {
                            ret.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
                            ret.setMnc(Integer.parseInt(networkOperator.substring(3)));
                        }
                    }


                } else if (cellInfo instanceof CellInfoGsm) {
                    CellIdentityGsm cellIdentity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    ret.setCid(cellIdentity.getCid());
                    ret.setLac(cellIdentity.getLac());
                    ret.setMcc(cellIdentity.getMcc());
                    ret.setMnc(cellIdentity.getMnc());
                } else if (cellInfo instanceof CellInfoWcdma) {
                    CellIdentityWcdma cellIdentity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    ret.setMcc(cellIdentity.getMcc());
                    ret.setMnc(cellIdentity.getMnc());
                    ret.setCid(cellIdentity.getCid());
                    ret.setLac(cellIdentity.getLac());
                }
            } catch (Exception e) {
                hasSuccesUsingNewApiCalls = false;
            }
        }else{
            hasSuccesUsingNewApiCalls=false;
        }

        // Reached when the API level is below 16 or the newer calls threw.
        if (!hasSuccesUsingNewApiCalls) {
            CellLocation location = tm.getCellLocation();
            if (location instanceof GsmCellLocation) {
                ret.setCid(((GsmCellLocation) location).getCid());
                ret.setLac(((GsmCellLocation) location).getLac());
                ret.setPsc(((GsmCellLocation) location).getPsc());
            } else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = ((CdmaCellLocation) location);
                ret.setCdmaBaseStationLatitude(cdmaLocation.getBaseStationLatitude());
                ret.setCdmaBaseStationLongitude(cdmaLocation.getBaseStationLongitude());
                ret.setCdmaNetworkId(cdmaLocation.getNetworkId());
                ret.setCdmaSystemId(cdmaLocation.getSystemId());
                ret.setCdmaBaseStationId(cdmaLocation.getBaseStationId());
            }

            // Parse errors here are swallowed and leave MCC and MNC unset.
            try {
                ret.setMcc(Integer.valueOf(tm.getNetworkOperator().substring(0, 3)));
                ret.setMnc(Integer.valueOf(tm.getNetworkOperator().substring(3)));
            } catch (Exception e) {

            }
        }

        // The short and long alpha names both get the network operator name.
        ret.setOperatorNumber(tm.getNetworkOperator());
        ret.setOperatorAlphaShort(tm.getNetworkOperatorName());
        ret.setOperatorAlphaLong(tm.getNetworkOperatorName());
        ret.setSimOperatorNumber(tm.getSimOperator());
        ret.setSimOperatorName(tm.getSimOperatorName());
        ret.setSimCountryIso(tm.getSimCountryIso());


        return ret;
    }


}
