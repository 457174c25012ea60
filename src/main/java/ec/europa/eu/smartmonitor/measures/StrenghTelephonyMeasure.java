package ec.europa.eu.smartmonitor.measures;

public class StrenghTelephonyMeasure extends StrenghMeasure
{
	public static String TYPE = "TEL";
	
	/**
	 * -1 means no GSM reading yet. The bar level treats it as 0 bars.
	 */
	private int gsmSignalInASU = -1;
	private int gsmBitErrorRate;
	
	private int umtsEcio;
	private int umtsRscp;
	
	private int lteSignalStrengh;
	private int lteRsrp;
	private int lteCqi;
	
	// LTE only
	private int ltetmadv = -1;
	
	// PHONE_TYPE_CDMA specified
	private double cdmaEcIo = -1;
	private double evdoDbm = -1;
	private double evdoEcIo = -1;
	private double evdoSnr = -1;
	
	private int cdmaDbm;
	
	// From SignalStrength.getLevel
	private int signalStrenghCode = -1;
	
	private boolean isCdma;
	private int networkType = -1;
	
	private boolean isRoaming;

	/**
	 * @return the cdmaEcIo
	 */
	public double getCdmaEcIo() {
		return cdmaEcIo;
	}
	/**
	 * @param cdmaEcIo the cdmaEcIo to set
	 */
	public void setCdmaEcIo(double cdmaEcIo) {
		this.cdmaEcIo = cdmaEcIo;
	}
	/**
	 * @return the evdoEcio
	 */
	public double getEvdoEcIo() {
		return evdoEcIo;
	}
	/**
	 * @param evdoEcio the evdoEcio to set
	 */
	public void setEvdoEcIo(double evdoEcio) {
		this.evdoEcIo = evdoEcio;
	}
	/**
	 * @return the evdoSnr
	 */
	public double getEvdoSnr() {
		return evdoSnr;
	}
	/**
	 * @param evdoSnr the evdoSnr to set
	 */
	public void setEvdoSnr(double evdoSnr) {
		this.evdoSnr = evdoSnr;
	}
	
	/**
	 * @return the signalStrenghCode
	 */
	public int getSignalStrenghCode() {
		return signalStrenghCode;
	}

	/**
	 * @param signalStrenghCode the signalStrenghCode to set
	 */
	public void setSignalStrenghCode(int signalStrenghCode) {
		this.signalStrenghCode = signalStrenghCode;
	}

	
	@Override
	public String getType()
	{
		return TYPE;
	}
	/**
	 * @return the gsmSignal
	 */
	public int getGsmSignalStrenght() {
		return gsmSignalInASU;
	}
	/**
	 * @param gsmSignal the gsmSignal to set
	 */
	public void setGsmSignalStrenght(int gsmSignal) 
	{
	    // Range of values in ASU
	    // 99 is unknown or undetectable

		this.gsmSignalInASU = gsmSignal;
		
		// ASU to dBm: 99 (unknown) maps to -112 and 1 maps to -111. Any other value maps to
		// 2*asu-113, e.g. 0 gives -113 and 31 gives -51.
		if (gsmSignal == 99)
			setStrenghtInDBm(-112);
		else if (gsmSignal == 1)
			setStrenghtInDBm(-111);
		else
		{
			gsmSignalInASU = gsmSignal;
	        setStrenghtInDBm(gsmSignal * 2 - 113); // -113dBm in 2dBm steps
		}
	}
	/**
	 * @return the gsmBitErrorRate
	 */
	public int getGsmBitErrorRate() {
		return gsmBitErrorRate;
	}
	/**
	 * @param gsmBitErrorRate the gsmBitErrorRate to set
	 */
	public void setGsmBitErrorRate(int gsmBitErrorRate) {
		this.gsmBitErrorRate = gsmBitErrorRate;
	}
	/**
	 * @return the umtsEcio
	 */
	public int getUmtsEcio() {
		return umtsEcio;
	}
	/**
	 * @param umtsEcio the umtsEcio to set
	 */
	public void setUmtsEcio(int umtsEcio) {
		this.umtsEcio = umtsEcio;
	}
	/**
	 * @return the umtsRscp
	 */
	public int getUmtsRscp() {
		return umtsRscp;
	}
	/**
	 * @param umtsRscp the umtsRscp to set
	 */
	public void setUmtsRscp(int umtsRscp) {
		this.umtsRscp = umtsRscp;
	}
	/**
	 * @return the evdoDbm
	 */
	public double getEvdoDbm() {
		return evdoDbm;
	}
	/**
	 * @param evdoDbm the evdoDbm to set
	 */
	public void setEvdoDbm(double evdoDbm) {
		this.evdoDbm = evdoDbm;
	}
	/**
	 * @return the lteCqi
	 */
	public int getLteCqi() {
		return lteCqi;
	}
	
	/**
	 * @param lteCqi the lteCqi to set
	 */
	public void setLteCqi(int lteCqi) {
		this.lteCqi = lteCqi;
	}
	/**
	 * @return the lteRsrp
	 */
	public int getLteRsrp() {
		return lteRsrp;
	}
	/**
	 * @param lteRsrp the lteRsrp to set
	 */
	public void setLteRsrp(int lteRsrp) {
		this.lteRsrp = lteRsrp;
	}
	/**
	 * @return the lteSignalStrenght
	 */
	public int getLteSignalStrengh() {
		return lteSignalStrengh;
	}
	/**
	 * @param lteSignalStrenght the lteSignalStrenght to set
	 */
	public void setLteSignalStrengh(int lteSignalStrenght) 
	{
		this.lteSignalStrengh = lteSignalStrenght;
	}

	@Override
	public int getStrenghtBarLevel()
	{
		int signalLevel = 0;
		// A forced level takes precedence over both the CDMA and the GSM calculation.
		if (useForcedBarLevel)
			signalLevel = forcedBarLevel;
		else if (isCdma)
		{
			// Lower of the dBm level and the Ec/Io level
			signalLevel = getCdmaLevel();
		}
		else
		{
			// GSM bars from ASU: 0-2 give 0, 3-4 give 1, 5-7 give 2, 8-11 give 3, and 12 or more
			// give 4. The explicit 99 test is needed because 99 would otherwise reach the >= 12
			// branch and show 4 bars.
			if (gsmSignalInASU <= 2 || gsmSignalInASU == 99) 
				signalLevel = 0;
		    else if (gsmSignalInASU >= 12) 
		    	signalLevel = 4;
		    else if (gsmSignalInASU >= 8)  
		    	signalLevel = 3;
		    else if (gsmSignalInASU >= 5)  
		    	signalLevel = 2;
		    else                        
		    	signalLevel = 1;
		}
		
		return signalLevel;
	}
	
	private int getCdmaLevel() 
	{
		// dBm thresholds: -75 or above gives 4, down to -85 gives 3, down to -95 gives 2, and down
		// to -100 gives 1.
		final double dbmLevel = 
			strenghtInDBm >= -75 ? 4 :
			strenghtInDBm >= -85  ? 3 :
			strenghtInDBm >= -95  ? 2 :
			strenghtInDBm >= -100 ? 1 :
			0;
		// Ec/Io are in dB*10
		final double ecioLevel = 
			(cdmaEcIo >= -90) ? 4 :
			(cdmaEcIo >= -110) ? 3 :
			(cdmaEcIo >= -130) ? 2 :
			(cdmaEcIo >= -150) ? 1 :
			0;
		// The smaller of the two levels wins. For example, -80 dBm (3) with Ec/Io -140 (1) gives
		// 1. An unset Ec/Io stays at -1, which rates 4, so then only dBm counts.
		return dbmLevel < ecioLevel ? (int) dbmLevel : (int) ecioLevel;
	}

	/**
	 * @return the isCdma
	 */
	public boolean isCdma() {
		return isCdma;
	}

	/**
	 * @return the isRoaming
	 */
	public boolean isRoaming() {
		return isRoaming;
	}

	/**
	 * @param value the isRoaming to set
	 */
	public void setIsRoaming(boolean value) {
		this.isRoaming = value;
	}

	/**
	 * @param isCdma the isCdma to set
	 */
	public void setCdma(boolean isCdma)
	{
		this.isCdma = isCdma;
	}
	/**
	 * @return the cdmaDbm
	 */
	public int getCdmaDbm() {
		return cdmaDbm;
	}
	/**
	 * @param cdmaDbm the cdmaDbm to set
	 */
	public void setCdmaDbm(int cdmaDbm) {
		this.cdmaDbm = cdmaDbm;
	}
	
	/**
	 * @return the networkType
	 */
	public int getNetworkType() {
		return networkType;
	}
	/**
	 * @param networkType the networkType to set
	 */
	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}
	/**
	 * @return the ltetmadv
	 */
	public int getLtetmadv() {
		return ltetmadv;
	}
	/**
	 * @param ltetmadv the ltetmadv to set
	 */
	public void setLtetmadv(int ltetmadv) {
		this.ltetmadv = ltetmadv;
	}

}
