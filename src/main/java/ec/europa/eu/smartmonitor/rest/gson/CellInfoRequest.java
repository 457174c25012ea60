/*
 * Cell identity report: GSM, CDMA and LTE identifiers in one flat object, plus operator and SIM
 * details, a time and a signal source id.
 */
package ec.europa.eu.smartmonitor.rest.gson;

import java.util.Date;

public class CellInfoRequest {
    public int lac, cid, mnc, mcc, psc, cdmanid, cdmasid, cdmalat, cdmalng, cdmabsid, lteci, ltepci, ltetac;
    public String celltype, networkoperatorname, networkoperatornumber, simoperatorname, simoperatornumber, simcountryiso;
    public Date datetime;
    public String signalsourceid;
}
