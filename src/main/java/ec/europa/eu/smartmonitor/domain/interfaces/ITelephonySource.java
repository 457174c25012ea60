/*
 * Extends a signal source with cell identifiers (cid, lac, psc, LTE tac, pci and ci, CDMA base
 * station, network and system ids with base station coordinates), network and SIM operator names,
 * numbers and country, and the network type.
 */
package ec.europa.eu.smartmonitor.domain.interfaces;

public interface ITelephonySource extends ISignalSource
{
	int 		getCid();
	void		setCid(int cid);

	int     	getLac();
	void		setLac(int lac);

	int 		getLteTac();
	void		setLteTac(int lteTac);

    int     	getPsc();
    void		setPsc(int psc);

	int 	getLtePci();
	void		setLtePci(int ltePci);

	int 	getLteCi();
	void		setLteCi(int lteCi);

	String 		getOperatorAlphaLong();
	void		setOperatorAlphaLong(String operatorAlphaLong);

	String 	getOperatorAlphaShort();
	void		setOperatorAlphaShort(String operatorAlphaShort);

	String 	getOperatorNumber();
	void		setOperatorNumber(String operatorNumber);

	int 	getMcc();
	void		setMcc(int mcc);

	int 	getMnc();
	void		setMnc(int mnc);

    String getSimOperatorName();
    void setSimOperatorName(String simOperatorName);

    String getSimCountryIso();
    void setSimCountryIso(String simCountryIso);

    String getSimOperatorNumber();
    void setSimOperatorNumber(String simOperatorNumber);

    int getNetworkType();
    void setNetworkType(int networkType);
    /**
     * Unlike the int network type, this text form has no setter here.
     */
    String 	getAlphaNetworkType();


    int 	getCdmaBaseStationId();
    void		setCdmaBaseStationId(int cdmaBaseStationId);

    /**
     * CDMA base station coordinates are ints, not the double degrees used by the session's
     * location bounds.
     */
    int 	getCdmaBaseStationLatitude();
    void		setCdmaBaseStationLatitude(int cdmaBaseStationLatitude);

    int 	getCdmaBaseStationLongitude();
    void		setCdmaBaseStationLongitude(int cdmaBaseStationLongitude);

    int 	getCdmaNetworkId();
    void		setCdmaNetworkId(int cdmaNetworkId);

    int 	getCdmaSystemId();
    void		setCdmaSystemId(int cdmaSystemId);

}
