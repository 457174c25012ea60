package ec.europa.eu.smartmonitor.common.helpers;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Facts of the mobile network and serving cell, as texts for the screens.
 */
public class CompleteCellularInfo {
    private final Context ctx;
    private final TelephonyManager tm;

    public CompleteCellularInfo(Context context) {
        ctx = context;
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getAlphaNetworkType(boolean extended) {
        return TelephonyHelper.getAlphaNetworkTypes(ctx, tm.getNetworkType(), extended);
    }

    public String getAlphaDataState() { return TelephonyHelper.getAlphaDataState(ctx, tm.getDataState()); }

    public String getAlphaDataActivity() { return TelephonyHelper.getAlphaDataActivity(ctx, tm.getDataActivity()); }

    public String getAlphaPhoneType() { return TelephonyHelper.getAlphaPhoneType(ctx, tm.getPhoneType()); }

    public boolean isNetworkRoaming() { return tm.isNetworkRoaming(); }

    public String getSimOperator() { return tm.getSimOperator(); }

    public String getSimOperatorName() { return tm.getSimOperatorName(); }

    public String getNetworkOperator() { return tm.getNetworkOperator(); }

    public String getNetworkOperatorName() { return tm.getNetworkOperatorName(); }

    public int getNetworkType() { return tm.getNetworkType(); }

    /**
     * {lac or network id, cell or base station id, psc}, or null without a serving cell.
     */
    @SuppressWarnings("deprecation")
    private int[] cell() {
        CellLocation cl;
        try {
            cl = tm.getCellLocation();
        } catch (SecurityException e) {
            return null;
        }
        if (cl instanceof GsmCellLocation) {
            GsmCellLocation g = (GsmCellLocation) cl;
            return new int[]{g.getLac(), g.getCid(), g.getPsc()};
        }
        if (cl instanceof CdmaCellLocation) {
            CdmaCellLocation c = (CdmaCellLocation) cl;
            return new int[]{c.getNetworkId(), c.getBaseStationId(), -1};
        }
        return null;
    }

    /**
     * "LAC / cell id", or "" without a serving cell.
     */
    public String getReadableLocation() {
        int[] c = cell();
        return c == null ? "" : c[0] + " / " + c[1];
    }

    /**
     * The unique id of the serving cell; the network type alone when no cell is known.
     */
    public String generateCellKey() {
        int[] c = cell();
        String key = c == null ? null : TelephonyHelper.generateUniqueId(ctx, tm.getNetworkType(), c[1], c[0], c[2]);
        return key != null ? key : TelephonyHelper.getAlphaNetworkTypes(ctx, tm.getNetworkType(), false) + ":";
    }
}
