/*
 * Reads details of the active network connection and returns them as named environment variables
 * that share one timestamp. For a Wi-Fi connection it records the access point identity, link
 * speed, the matching scan result's capabilities and frequency, and the DHCP address and gateway.
 * For a mobile connection it records operator, SIM, roaming and network class data, then cell
 * identity through collectCellInfo, which tries the per-cell API first and the older cell location
 * API when that yields nothing. When no DHCP address was set, a scan of network interfaces
 * supplies the device IP.
 */
package ec.europa.eu.smartmonitor.imlib.environment.collectors;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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
import android.util.Log;

import ec.europa.eu.smartmonitor.common.helpers.TelephonyHelper;
import ec.europa.eu.smartmonitor.imlib.util.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkDataCollector extends BaseDataCollector {
    /**
     * Keys under which values are stored; callers find entries by these exact strings, for example
     * through EnvironmentCollector.getEnvironmentVariable.
     */
    public static final String ENV_WIFI_SSID = "ssid";
    public static final String ENV_WIFI_BSSID = "bssid";
    public static final String ENV_WIFI_LINK = "linkspeed";
    public static final String ENV_WIFI_CAPABILITIES = "wificap";
    public static final String ENV_WIFI_FREQ = "wififreq";
    public static final String ENV_WIFI_GATEWAY = "gateway";
    public static final String ENV_CELL_CELLTYPE = "celltype";
    public static final String ENV_CELL_LAC = "lac";
    public static final String ENV_CELL_CID = "cid";
    public static final String ENV_CELL_PSC = "psc";
    public static final String ENV_CELL_CDMALAT = "cdmalat";
    public static final String ENV_CELL_CDMALNG = "cdmalng";
    public static final String ENV_CELL_CDMANID = "cdmanid";
    public static final String ENV_CELL_CDMASID = "cdmasid";
    public static final String ENV_CELL_CDMABSID = "cdmabsid";
    public static final String ENV_CELL_MNC = "mnc";
    public static final String ENV_CELL_MCC = "mcc";
    public static final String ENV_CELL_LTECI = "lteci";
    public static final String ENV_CELL_LTETAC = "ltetac";
    public static final String ENV_CELL_LTEPCI = "ltepci";

    public static final String ENV_DEVICE_IP = "ip";
    public static final String ENV_WIFI_OPENED = "openwifi";
    public static final String ENV_EXTERNAL_IP = "externalip";
    public static final String ENV_WIFI_NETWORKID = "networkid";
    public static final String ENV_WIFI_MACADDRESS = "mac";
    public static final String ENV_MOBILE_OPERATOR_CODE = "mobile_op_code";
    public static final String ENV_MOBILE_OPERATOR_NAME = "mobile_op_name";
    public static final String ENV_MOBILE_SIM_CODE = "mobile_sim_code";
    public static final String ENV_MOBILE_SIM_NAME = "mobile_sim_name";
    public static final String ENV_MOBILE_SIM_COUNTRY_ISO = "mobile_sim_country_iso";
    public static final String ENV_MOBILE_PHONE_TYPE = "mobile_phone_type";
    public static final String ENV_MOBILE_ROAMING = "mobile_roaming";
    public static final String ENV_MOBILE_NETWORK_TYPE = "mobile_network_type";
    public static final String MOBILE_NETWORK_TYPE_UNKNOWN = "unknown";

    public static final String ENV_WIFI_HIDDENSSID = "hidenssid";

    private ConnectivityManager connManager;
    private TelephonyManager telephonyManager;
    private WifiManager wifiManager;

    /**
     * The system services are fetched once here and reused by each collect call.
     */
    public NetworkDataCollector(Context context) {
        super(context);
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns whatever was gathered before any failure: an exception anywhere in the main block is
     * logged and the partial list is returned, which also skips the interface-scan IP fallback.
     */
    @Override
    public List<EnvironmentVariable> collect() {
        ArrayList<EnvironmentVariable> collectedVariables = new ArrayList<>();
        long measurementTime;
        String ipAddress = null;
        try {
            // getActiveNetworkInfo can return null when no network is active; getType then throws
            // into the catch below, so the result is an empty list.
            NetworkInfo conn = connManager.getActiveNetworkInfo();
            int connType = conn.getType();
            // One timestamp, taken after the connection lookup, is shared by every variable,
            // including the fallback IP below.
            measurementTime = System.currentTimeMillis();

            // something is on
            if (!conn.isConnected())
                return collectedVariables;
            // A network that exists but is not connected has already returned an empty list. Types
            // other than Wi-Fi and mobile add nothing in this switch but still reach the IP
            // fallback.
            switch (connType) {
                case ConnectivityManager.TYPE_WIFI:

                    // Get WiFi status
                    WifiInfo info = wifiManager.getConnectionInfo();
                    String bssid = info.getBSSID();
                    // BSSID and SSID are added only when present; link speed is always added.
                    if (bssid != null)
                        collectedVariables.add(new EnvironmentVariable(ENV_WIFI_BSSID, bssid, measurementTime));
                    String ssid = info.getSSID();
                    if (ssid != null)
                        collectedVariables.add(new EnvironmentVariable(ENV_WIFI_SSID, ssid, measurementTime));
                    int linkSpeed = info.getLinkSpeed();
                    collectedVariables.add(new EnvironmentVariable(ENV_WIFI_LINK, Integer.valueOf(linkSpeed), measurementTime));

                    // frequency and encryption type
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult sr : scanResults) {
                        // The connection info usually reports the SSID wrapped in double quotes
                        // while scan results do not, so both the quoted and bare forms are
                        // compared. Only the first match contributes capabilities and frequency,
                        // and a null ssid matches nothing. Example: a scan SSID of Home matches a
                        // connection SSID of "Home".
                        if (("\"" + sr.SSID + "\"").equals(ssid) || sr.SSID.equals(ssid)) {
                            collectedVariables.add(new EnvironmentVariable(ENV_WIFI_CAPABILITIES, sr.capabilities, measurementTime));
                            collectedVariables.add(new EnvironmentVariable(ENV_WIFI_FREQ, Integer.valueOf(sr.frequency), measurementTime));
                            break;
                        }
                    }

                    // The DHCP fields hold IPv4 addresses as int values that OtherUtils turns into
                    // strings. Each conversion has its own try, so a failure drops only that one
                    // entry.
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

                    // internal ip
                    int internalIpHex = dhcpInfo.ipAddress;
                    try {
                        // ipAddress stays null if this conversion throws, which later triggers the
                        // interface-scan fallback.
                        ipAddress = OtherUtils.extractAddressFromDhcpObject(internalIpHex);
                        collectedVariables.add(new EnvironmentVariable(ENV_DEVICE_IP, ipAddress, measurementTime));
                    } catch (Exception e) {
                    }

                    // find gateway
                    int gatewayHex = dhcpInfo.gateway;
                    try {
                        collectedVariables
                                .add(new EnvironmentVariable(ENV_WIFI_GATEWAY, OtherUtils.extractAddressFromDhcpObject(gatewayHex), measurementTime));
                    } catch (Exception e) {
                    }
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Operator and SIM values are stored as returned, with no null checks; phone
                    // type and roaming are autoboxed to Integer and Boolean.
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_OPERATOR_CODE, telephonyManager.getNetworkOperator(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_OPERATOR_NAME, telephonyManager.getNetworkOperatorName(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_SIM_CODE, telephonyManager.getSimOperator(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_SIM_NAME, telephonyManager.getSimOperatorName(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_SIM_COUNTRY_ISO, telephonyManager.getSimCountryIso(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_PHONE_TYPE, telephonyManager.getPhoneType(), measurementTime));
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_ROAMING, telephonyManager.isNetworkRoaming(), measurementTime));

                    // TelephonyHelper maps the raw network type code to a class name, using the
                    // context inherited from BaseDataCollector.
                    String networkName = TelephonyHelper.getMobileNetworkClass(context, telephonyManager.getNetworkType());
                    collectedVariables.add(new EnvironmentVariable(ENV_MOBILE_NETWORK_TYPE, networkName, measurementTime));

                    // An exception that collectCellInfo does not catch itself reaches the outer
                    // catch. Entries already added are kept, but the IP fallback is skipped.
                    collectCellInfo(collectedVariables, measurementTime);

                    break;
            }
        }
        catch (Exception e) {
            Log.e(getClass().toString(), "Could not fetch network data because of exception with message: " + e.getMessage());
            return collectedVariables;
        }

        // no IP yet: try a method that should work for any network
        if (ipAddress == null){
            try {
                // Reached for mobile and other connection types, and for Wi-Fi when the DHCP
                // conversion failed; if the scan throws, no IP entry is added.
                String newAddress = OtherUtils.getDeviceIpAddressByScanningInterfaces();
                collectedVariables.add(new EnvironmentVariable(ENV_DEVICE_IP, newAddress, measurementTime));
            }
            catch (Exception e){

            }
        }

        return collectedVariables;
    }

    /**
     * Reads only the first entry of getAllCellInfo and returns true only when that entry is one of
     * the four handled types and all its getters succeed. A null or empty list throws and yields
     * false. Entries added before a throw stay in the list, so the fallback can add the same keys
     * again, and getEnvironmentVariable then returns the earlier one.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean CollectCellInfoJellyBean(ArrayList<EnvironmentVariable> collectedVariables, long measurementTime) {
        boolean success = false;
        try {
            // Example: an LTE entry in first position adds five variables: cid, ltepci, ltetac,
            // mcc and mnc.
            CellInfo cellInfo = telephonyManager.getAllCellInfo().get(0);
            if (cellInfo instanceof CellInfoLte) {
                CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CID, Integer.valueOf(cellIdentityLte.getCi()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_LTEPCI, Integer.valueOf(cellIdentityLte.getPci()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_LTETAC, Integer.valueOf(cellIdentityLte.getTac()), measurementTime));
                // Here mcc and mnc are stored as Integer values, whereas the fallback in
                // collectCellInfo stores them as substrings of the operator code, so readers of
                // these keys must handle both types.
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MCC, Integer.valueOf(cellIdentityLte.getMcc()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MNC, Integer.valueOf(cellIdentityLte.getMnc()), measurementTime));
            } else if (cellInfo instanceof CellInfoCdma) {
                CellInfoCdma cdmaCellInfo = (CellInfoCdma) cellInfo;
                CellIdentityCdma cdmaCellIdentity = cdmaCellInfo.getCellIdentity();
                // CDMA coordinates are stored as the raw integers the API returns, with no unit
                // conversion.
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMALAT, Integer.valueOf(cdmaCellIdentity.getLatitude()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMALNG, Integer.valueOf(cdmaCellIdentity.getLongitude()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMANID, Integer.valueOf(cdmaCellIdentity.getNetworkId()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMASID, Integer.valueOf(cdmaCellIdentity.getSystemId()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMABSID, Integer.valueOf(cdmaCellIdentity.getBasestationId()), measurementTime));
            } else if (cellInfo instanceof CellInfoGsm) {
                CellInfoGsm gsmCellInfo = (CellInfoGsm) cellInfo;
                CellIdentityGsm cellIdentityGsm = gsmCellInfo.getCellIdentity();
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CID, Integer.valueOf(cellIdentityGsm.getCid()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MCC, Integer.valueOf(cellIdentityGsm.getMcc()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MNC, Integer.valueOf(cellIdentityGsm.getMnc()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_LAC, Integer.valueOf(cellIdentityGsm.getLac()), measurementTime));
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) cellInfo;
                CellIdentityWcdma cellIdentityWcdma = wcdmaCellInfo.getCellIdentity();
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CID, Integer.valueOf(cellIdentityWcdma.getCid()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MCC, Integer.valueOf(cellIdentityWcdma.getMcc()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MNC, Integer.valueOf(cellIdentityWcdma.getMnc()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_LAC, Integer.valueOf(cellIdentityWcdma.getLac()), measurementTime));
            } else {
                // Another cell type (such as 5G or TD-SCDMA) adds nothing, so the legacy calls run.
                return false;
            }
            // Reached only if a cell type above matched and every getter completed without throwing.
            success = true;
        }
        catch(Exception e){}
        return success;
    }

    /**
     * Adds cell identity for the mobile path. The per-cell API is tried on JELLY_BEAN_MR2 and
     * later, and the deprecated cell location API runs when that API is unavailable or returns
     * false.
     */
    @SuppressWarnings("deprecation")
    private void collectCellInfo(ArrayList<EnvironmentVariable> collectedVariables, long measurementTime) {
        // The raw network type code is always added first, even if both cell lookups later add
        // nothing.
        collectedVariables.add(new EnvironmentVariable(ENV_CELL_CELLTYPE, telephonyManager.getNetworkType(), measurementTime));
        boolean hasSuccesUsingNewApiCalls = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hasSuccesUsingNewApiCalls = CollectCellInfoJellyBean(collectedVariables, measurementTime);
        }

        if (!hasSuccesUsingNewApiCalls) {
            CellLocation cl = telephonyManager.getCellLocation();
            // Only GSM and CDMA locations add entries; a null or other location adds none, but the
            // operator-code split below still runs.
            if (cl instanceof GsmCellLocation) {
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CID, Integer.valueOf(((GsmCellLocation) cl).getCid()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_LAC, Integer.valueOf(((GsmCellLocation) cl).getLac()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_PSC, Integer.valueOf(((GsmCellLocation) cl).getPsc()), measurementTime));
            } else if (cl instanceof CdmaCellLocation) {
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMALAT, Integer.valueOf(((CdmaCellLocation) cl).getBaseStationLatitude()),
                        measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMALNG, Integer.valueOf(((CdmaCellLocation) cl).getBaseStationLongitude()),
                        measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMANID, Integer.valueOf(((CdmaCellLocation) cl).getNetworkId()), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_CDMASID, Integer.valueOf(((CdmaCellLocation) cl).getSystemId()), measurementTime));
                collectedVariables
                        .add(new EnvironmentVariable(ENV_CELL_CDMABSID, Integer.valueOf(((CdmaCellLocation) cl).getBaseStationId()), measurementTime));
            }
            try {
                // The network operator code is split after its first three characters into mcc and
                // mnc; for example, 12345 gives mcc 123 and mnc 45. A null code or one shorter
                // than three characters throws and skips both entries, since they share one try.
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MCC, telephonyManager.getNetworkOperator().substring(0, 3), measurementTime));
                collectedVariables.add(new EnvironmentVariable(ENV_CELL_MNC, telephonyManager.getNetworkOperator().substring(3), measurementTime));
            } catch (Exception e) {
            }
        }
    }
}
