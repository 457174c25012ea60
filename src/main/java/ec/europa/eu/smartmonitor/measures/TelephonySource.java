/*
 * Describes one cell seen by the phone: GSM/UMTS cid, lac and psc, CDMA base-station data, LTE
 * ci/pci/tac, and operator and SIM details, kept in plain fields where most numeric ones start at
 * -1 until set. getUniqueId combines the network type with those cell fields through
 * TelephonyHelper, using the Context kept from construction. Measures are accepted only when their
 * strength is a StrenghTelephonyMeasure. updateSourceInfo merges another source's details through
 * SessionDataSource and writes this source back to the data source only when that reports a
 * change.
 */
package ec.europa.eu.smartmonitor.measures;

import android.content.Context;
import android.location.Location;

import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.db.SessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.IMeasure;
import ec.europa.eu.smartmonitor.domain.interfaces.ISessionDataSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ISignalSource;
import ec.europa.eu.smartmonitor.domain.interfaces.ITelephonySource;

/**
 * Telephony measures, time, is basically GPS time, but might be modified by timeDifference
 *
 */
public class TelephonySource extends SignalSource implements ISignalSource, ITelephonySource
{
	/**
	 * Same string as StrenghTelephonyMeasure.TYPE, so a source and its measures report a matching
	 * type.
	 */
	public static final String TYPE = "TEL";
	
	// GSM, UMTS, CDMA
	private int cid = -1;
	
	// GSM, UMTS,
	private int lac = -1;
	
	// UMTS
	private int psc = -1;
	
	/**
	 * Null until their setters are called.
	 */
	private String operatorAlphaLong;
	private String operatorAlphaShort;
	private String operatorNumber;
	
	// From TelephonyManager.getNetworkType
	private int networkType;
	
	// CdmaCellLocation 
	private int cdmaBaseStationLatitude = -1;
	
	// CdmaCellLocation
	private int cdmaBaseStationLongitude = -1;
	
	// CdmaCellLocation
	private int cdmaNetworkId = -1;
	
	// CdmaCellLocation
	private int cdmaSystemId = -1;
	
	// CdmaCellLocation
	private int cdmaBaseStationId = -1;
	
	/**
	 * -1 until set from the network.
	 */
	private int mnc = -1;
	private int mcc = -1;
	
	private String simOperatorNumber;
	
	private String simOperatorName ;
	private String simCountryIso ;
	
	// LTE Specific fields
	private int lteCi = -1;
	private int ltePci = -1;
	private int lteTac = -1;
	
	/**
	 * Kept for getUniqueId and getAlphaNetworkType, which both pass it to TelephonyHelper.
	 */
	private Context ctx;
	
	/**
	 * The time found is the wall clock at construction, not the location's time. The network type
	 * given here is the one getUniqueId uses unless setNetworkType changes it later.
	 */
	public TelephonySource(
			Context ctx,
			Location loc, 
			long timeDifference, 
			Long session, 
			Long sourceId, 
			ISessionDataSource dataSource,
			int theNetworkType)
	{
		super(loc, timeDifference, session, sourceId, dataSource);
		this.ctx = ctx;
		setNetworkType(theNetworkType);
		setTimeFound(System.currentTimeMillis());
	}
	
	@Override
	public String getUniqueId()
	{
		// Identity is built from network type, cell id (the LTE or CDMA base station id when there
		// is no GSM/UMTS cid), lac and psc. Changing any of these after the source is stored gives
		// it a different id.
		return generateUniqueId(ctx, networkType, cid != -1 ? cid : lteCi != -1 ? lteCi : cdmaBaseStationId, lac, psc);
	}
	
	/**
	 * Static, so the same id can be computed from raw values without a TelephonySource instance;
	 * the result depends only on what TelephonyHelper returns.
	 */
	public static String generateUniqueId(Context ctx, int theNetworkType, int theCid, int theLac, int thePsc)
	{
		return TelephonyHelper.generateUniqueId(ctx, theNetworkType, theCid, theLac, thePsc);
	}
	
	@Override
	public int getCid()
	{
		// When this is not -1 it is the cell id in getUniqueId, ahead of lteCi and
		// cdmaBaseStationId.
		return cid;
	}
	@Override
	public void setCid(int cid)
	{
		this.cid = cid;
	}
	@Override
	public int getLac()
	{
		return lac;
	}
	@Override
	public void setLac(int lac)
	{
		this.lac = lac;
	}
	@Override
	public int getPsc()
	{
		return psc;
	}
	@Override
	public void setPsc(int psc)
	{
		this.psc = psc;
	}
	@Override
	public int getNetworkType() {
		return networkType;
	}
	@Override
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}
	@Override
	public int getCdmaBaseStationLatitude() {
		return cdmaBaseStationLatitude;
	}
	@Override
	public void setCdmaBaseStationLatitude(int cdmaBaseStationLatitude) {
		this.cdmaBaseStationLatitude = cdmaBaseStationLatitude;
	}
	@Override
	public int getCdmaBaseStationLongitude() {
		return cdmaBaseStationLongitude;
	}
	@Override
	public void setCdmaBaseStationLongitude(int cdmaBaseStationLongitude) {
		this.cdmaBaseStationLongitude = cdmaBaseStationLongitude;
	}
	@Override
	public int getCdmaNetworkId() {
		return cdmaNetworkId;
	}
	@Override
	public void setCdmaNetworkId(int cdmaNetworkId) {
		this.cdmaNetworkId = cdmaNetworkId;
	}
	@Override
	public int getCdmaSystemId() {
		return cdmaSystemId;
	}
	@Override
	public void setCdmaSystemId(int cdmaSystemId) {
		this.cdmaSystemId = cdmaSystemId;
	}
	@Override
	public int getCdmaBaseStationId() {
		// getUniqueId uses this as the cell id only when both cid and lteCi are -1. For example,
		// cid -1, lteCi -1 and cdmaBaseStationId 42 give 42.
		return cdmaBaseStationId;
	}
	@Override
	public void setCdmaBaseStationId(int cdmaBaseStationId) {
		this.cdmaBaseStationId = cdmaBaseStationId;
	}
	
	@Override
	public void addMeasure(IMeasure m)
		throws Exception
	{
		// Rejects any measure whose strength is not telephony, such as a StrenghWiFiMeasure,
		// before anything is handed on. The one-argument form files the measure under this
		// source's own sourceId.
		if ( !(m.getStrengh() instanceof StrenghTelephonyMeasure) )
			throw new Exception("Trying to adding a non telephony measure to telephone source");
		
		super.addMeasure(m, sourceId);
	}
	
	@Override
	public void addMeasure(IMeasure m, long newSourceId)
		throws Exception
	{
		// Same check when the caller names a different source id; that id is passed on unchanged.
		if ( !(m.getStrengh() instanceof StrenghTelephonyMeasure) )
			throw new Exception("Trying to adding a non telephony measure to telephone source");
		
		super.addMeasure(m, newSourceId);
	}
	
	@Override
	public boolean updateSourceInfo(ISignalSource source)
		throws Exception
	{
		boolean isModified = false;
		// Only when the static helper reports a change is this source written back through
		// dataSource. Otherwise nothing is persisted and false is returned.
		if (SessionDataSource.updateSourceInfo(source, this))
		{
			isModified = true;
			dataSource.updateSource(this);
		}
		return isModified;
	}
	
	@Override
	public String getOperatorNumber() {
		return operatorNumber;
	}
	@Override
	public void setOperatorNumber(String operatorNumber) {
		this.operatorNumber = operatorNumber;
	}
	@Override
	public String getOperatorAlphaLong() {
		return operatorAlphaLong;
	}
	@Override
	public void setOperatorAlphaLong(String operatorAlphaLong) {
		this.operatorAlphaLong = operatorAlphaLong;
	}
	@Override
	public String getOperatorAlphaShort() {
		return operatorAlphaShort;
	}
	@Override
	public void setOperatorAlphaShort(String operatorAlphaShort) {
		this.operatorAlphaShort = operatorAlphaShort;
	}
	
	@Override
	public String getAlphaNetworkType() 
	{
		// Text form of the stored numeric network type, produced by TelephonyHelper with the
		// Context kept at construction.
		return TelephonyHelper.getAlphaNetworkTypes(ctx, getNetworkType(), false);
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	
	/** 
	 * For LTE 
	 */
	@Override
	public int getLteCi() {
		// -1 until set. getUniqueId falls back to this when cid is -1.
		return lteCi;
	}


	@Override
	public void setLteCi(int lteCi) {
		this.lteCi = lteCi;
	}


	@Override
	public int getLtePci() {
		return ltePci;
	}


	@Override
	public void setLtePci(int ltePci) {
		this.ltePci = ltePci;
	}


	@Override
	public int getLteTac() {
		return lteTac;
	}


	@Override
	public void setLteTac(int lteTac) {
		this.lteTac = lteTac;
	}
	
	/**
	 * @return the mnc
	 */
	@Override
	public int getMnc() {
		return mnc;
	}
	/**
	 * @param mnc the mnc to set
	 */
	@Override
	public void setMnc(int mnc) {
		this.mnc = mnc;
	}
	/**
	 * @return the mcc
	 */
	@Override
	public int getMcc() {
		return mcc;
	}
	/**
	 * @param mcc the mcc to set
	 */
	@Override
	public void setMcc(int mcc) {
		this.mcc = mcc;
	}
	/**
	 * @return operator number from SIM
	 */
	@Override
	public String getSimOperatorNumber() {
		return simOperatorNumber;
	}
	/**
	 * @param simOperator operator number from SIM
	 */
	@Override
	public void setSimOperatorNumber(String simOperator) {
		this.simOperatorNumber = simOperator;
	}

	/**
	 * @return operator name from SIM
	 */
	@Override
	public String getSimOperatorName() {
		return simOperatorName;
	}
	
	/**
	 * @param operatorName operator name from SIM
	 */
	@Override
	public void setSimOperatorName(String operatorName) {
		this.simOperatorName = operatorName;
	}

	/**
	 * @return country ISO from SIM card
	 */
	@Override
	public String getSimCountryIso() {
		return simCountryIso;
	}
	
	/**
	 * @param simOperatorCountryIso country ISO from SIM card
	 */
	@Override
	public void setSimCountryIso(String simOperatorCountryIso) {
		this.simCountryIso = simOperatorCountryIso;
	}


	
}
