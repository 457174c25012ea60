/*
 * Static helpers that turn Android telephony values into localized display strings, signal
 * measurements and a device name. Numeric ids from TelephonyManager are mapped to resource strings
 * through the supplied Context. getAlphaNetworkTypes also feeds generateUniqueId, which builds a
 * cell key from network type, cell id, lac and psc. getStrenghtInfo gathers dBm, asu level and a 0
 * to 4 level. It prefers the CellSignalStrength of the first getAllCellInfo entry and otherwise
 * computes the values from a legacy SignalStrength through the GSM, CDMA and EVDO threshold
 * methods. No state is kept between calls, and getPhoneName separately chooses between the
 * Bluetooth adapter name and a name built from the build manufacturer and model.
 */
package ec.europa.eu.smartmonitor.common.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import ec.europa.eu.smartmonitor.common.R;

import java.util.List;

/**
 * Class to abstract the tool to get all the cool telephony helper functions
 */
public class TelephonyHelper {

    //Generic values for Signal strength
    public static final int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = 0;
    /**
     * The five level constants form an ordered 0 to 4 scale where a larger value means a stronger
     * signal. getCdmaLevel, getEvdoLevel and getLevel keep the smaller of two readings, so this
     * numeric order must not change. Zero also serves as the none-or-unknown marker that getLevel
     * uses to skip a missing CDMA or EVDO reading.
     */
    public static final int SIGNAL_STRENGTH_POOR = 1;
    public static final int SIGNAL_STRENGTH_MODERATE = 2;
    public static final int SIGNAL_STRENGTH_GOOD = 3;
    public static final int SIGNAL_STRENGTH_GREAT = 4;



    /**
     * Get a cool human level of the signal strength
     * @param ctx Context
     * @param level level of the signal strength
     * @return nice string with the level
     */
    public static String getAlphaLevel(Context ctx, int level){
        // Maps the 0 to 4 scale onto localized labels. Anything outside it, such as 7 or -1, falls
        // through to the default and reads as none or unknown, so a bad level never throws.
        switch (level){
            case SIGNAL_STRENGTH_GREAT:
                return ctx.getString(R.string.telephony_level_SIGNAL_STRENGTH_GREAT);
            case SIGNAL_STRENGTH_GOOD:
                return ctx.getString(R.string.telephony_level_SIGNAL_STRENGTH_GOOD);
            case SIGNAL_STRENGTH_MODERATE:
                return ctx.getString(R.string.telephony_level_SIGNAL_STRENGTH_MODERATE);
            case SIGNAL_STRENGTH_POOR:
                return ctx.getString(R.string.telephony_level_SIGNAL_STRENGTH_POOR);
            case SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
            default:
                return ctx.getString(R.string.telephony_level_SIGNAL_STRENGTH_NONE_OR_UNKNOWN);
        }
    }

    /**
     * Get a cool human description of the phone type
     * @param ctx Context
     * @param phoneType id of the phone type
     * @return nice string with the description
     */
    public static String getAlphaPhoneType(Context ctx, int phoneType){

        // Each listed TelephonyManager phone type gets its own resource string. Any other id gets
        // the generic unknown label instead of an error.
        switch (phoneType){
            case TelephonyManager.PHONE_TYPE_CDMA:
                return ctx.getString(R.string.telephony_phonetype_PHONE_TYPE_CDMA);
            case TelephonyManager.PHONE_TYPE_SIP:
                return ctx.getString(R.string.telephony_phonetype_PHONE_TYPE_SIP);
            case TelephonyManager.PHONE_TYPE_GSM:
                return ctx.getString(R.string.telephony_phonetype_PHONE_TYPE_GSM);
            case TelephonyManager.PHONE_TYPE_NONE:
                return ctx.getString(R.string.telephony_phonetype_PHONE_TYPE_NONE);
            default:
                return ctx.getString(R.string.telephony_phonetype_UNKNOWN);
        }
    }

    /**
     * Get a cool human description of the data activity type
     * @param ctx Context
     * @param dataActivity id of the data activity type
     * @return nice string with the description
     */
    public static String getAlphaDataActivity(Context ctx, int dataActivity){
        // Dormant has its own label, separate from none. Ids with no case yield the unknown
        // activity label.
        switch (dataActivity){
            case TelephonyManager.DATA_ACTIVITY_IN:
                return ctx.getString(R.string.telephony_activity_DATA_ACTIVITY_IN);
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                return ctx.getString(R.string.telephony_activity_DATA_ACTIVITY_INOUT);
            case TelephonyManager.DATA_ACTIVITY_OUT:
                return ctx.getString(R.string.telephony_activity_DATA_ACTIVITY_OUT);
            case TelephonyManager.DATA_ACTIVITY_NONE:
                return ctx.getString(R.string.telephony_activity_DATA_ACTIVITY_NONE);

            case TelephonyManager.DATA_ACTIVITY_DORMANT:
                return ctx.getString(R.string.telephony_activity_DATA_ACTIVITY_DORMANT);
            default:
                return ctx.getString(R.string.telephony_activity_UNKNOWN);
        }
    }

    /**
     * Get a cool human description of the data state
     * @param ctx Context
     * @param dataState id of the data state
     * @return nice string with the description
     */
    public static String getAlphaDataState(Context ctx, int dataState){
        // Connected, connecting, disconnected and suspended each have a label. Any other state id,
        // for instance a negative one, gives the unknown data-state label.
        switch (dataState){
            case TelephonyManager.DATA_CONNECTED:
                return ctx.getString(R.string.telephony_state_DATA_CONNECTED);
            case TelephonyManager.DATA_CONNECTING:
                return ctx.getString(R.string.telephony_state_DATA_CONNECTING);
            case TelephonyManager.DATA_DISCONNECTED:
                return ctx.getString(R.string.telephony_state_DATA_DISCONNECTED);

            case TelephonyManager.DATA_SUSPENDED:
                return ctx.getString(R.string.telephony_state_DATA_SUSPENDED);
            default:
                return ctx.getString(R.string.telephony_state_DATA_UNKNOWN);
        }
    }

    /**
     * Get a cool human description of the network type
     * @param ctx Context
     * @param dataType id of the network type
     * @param extended true for the extended description instead of the short one
     * @return nice string with the description
     */
    public static String getAlphaNetworkTypes(Context ctx, int dataType, boolean extended){

        // Every case assigns nwType in both its extended and short branches, and so does the
        // default, so the variable is set before the return. The extended flag only chooses
        // between a long and a short resource for the same type.
        String nwType;
        switch (dataType){
            case TelephonyManager.NETWORK_TYPE_EDGE:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EDGE_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EDGE);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_GPRS_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_GPRS);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_UMTS_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_UMTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0_A_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0_A);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EHRPD_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EHRPD);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0_B_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_EVDO_0_B);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSDPA_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSDPA);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSUPA_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSUPA);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSPA_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSPA);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSPAP_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_HSPAP);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_IDEN_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_IDEN);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_CDMA_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_CDMA);
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_1xRTT_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_1xRTT);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_LTE_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_LTE);
                break;
            default:
                if(extended)
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_UNKNOWN_EXT);
                else
                    nwType = ctx.getString(R.string.connectivity_type_NETWORK_TYPE_UNKNOWN);
                // Only unmapped types get their numeric id appended, so an unmapped id N reads as
                // the unknown label followed by N. Two different unmapped types therefore never
                // produce the same text, which matters because generateUniqueId builds keys from
                // this short form.
                nwType += String.valueOf(dataType);
                break;
        }
        return  nwType;
    }

    /**
     * Get unique identifier for the current data connection
     * @param ctx Context
     * @param nwType network type id
     * @param cellID cell id
     * @param lac lac
     * @param psc psc
     * @return the unique id for the specific network info else null
     */

    public static String generateUniqueId(Context ctx, int nwType, int cellID, int lac, int psc){
       // The prefix is the short network name plus a colon, because the String overload adds no
       // separator between the type and the cell id. For a short label T, cell 1234, lac 56 and
       // psc 7, the key is T:1234:56:7.
       return generateUniqueId(  getAlphaNetworkTypes(ctx,nwType,false) + ":",
               cellID, lac, psc);
    }

    /**
     * Get unique identifier for the current data connection
     * @param alphaNetworkType the network type
     * @param cellID cell id
     * @param lac lac
     * @param psc psc
     * @return the unique id for the specific network info else null
     */
    public static String generateUniqueId(String alphaNetworkType, int cellID, int lac, int psc){

        // A cell id of -1 means there is no cell, so no key is built and the caller gets null
        // rather than a string containing -1. lac and psc are not checked and appear as given,
        // even when negative.
        if(cellID == -1)
            return null;

        // The parts are joined as decimal text with a colon between cell id, lac and psc, so cell 1
        // with lac 23 and cell 12 with lac 3 get distinct ids.
        return  alphaNetworkType +
                String.valueOf(cellID)
                + ":" + String.valueOf(lac)
                + ":" + String.valueOf(psc);
    }



    /**
     * Groups network type ids into 2G, 3G and 4G labels. Any type without a case, including
     * NETWORK_TYPE_UNKNOWN, gets the unknown label. Without a Context no resource can be loaded,
     * so a string of two spaces is returned instead of throwing.
     */
    public static String getMobileNetworkClass(Context ctx, int nwType){
        if(ctx != null) switch (nwType){
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return ctx.getString(R.string.connectivity_supertype_3G);

            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return ctx.getString(R.string.connectivity_supertype_2G);

            case TelephonyManager.NETWORK_TYPE_LTE:
                return ctx.getString(R.string.connectivity_supertype_4G);

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return ctx.getString(R.string.connectivity_supertype_UNKNOWN);
        }
        else
            return "  ";
    }

    /**
     * Get the new API if available
     * @return signal strength new API if available else null
     */
    static public CellSignalStrength getNewApiSignalStrength(Context context){
        //If we have the new API in this device use it for getting the values
        CellSignalStrength cellStrength =  null;
        // getAllCellInfo and the CellInfo subclasses exist only from API 17. On older devices the
        // block is skipped and null is returned, which sends getStrenghtInfo to the legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try{
                TelephonyManager mTel =(TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                if ( mTel != null ){
                    // Only the first entry of the list is inspected. A null or empty list, which
                    // the platform can return when no cell data is available, leaves cellStrength
                    // null.
                    List<CellInfo> cellsInfo =  mTel.getAllCellInfo();
                    if ( cellsInfo != null && cellsInfo.size() >0){
                        CellInfo cellInfo = cellsInfo.get(0);
                        // The instanceof chain picks the CellSignalStrength subtype for LTE, CDMA
                        // and GSM entries. Any other kind of entry leaves the result null.
                        if(cellInfo instanceof CellInfoLte){
                            CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                            cellStrength = cellInfoLte.getCellSignalStrength();
                        }else if(cellInfo instanceof CellInfoCdma){
                            CellInfoCdma cellInfocdma = (CellInfoCdma) cellInfo;
                            cellStrength = cellInfocdma.getCellSignalStrength();
                        }else if(cellInfo instanceof CellInfoGsm){
                            CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                            cellStrength = cellInfoGsm.getCellSignalStrength();
                        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                            if (cellInfo instanceof CellInfoWcdma){
                                CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                                cellStrength = cellInfoWcdma.getCellSignalStrength();
                            }
                        }
                    }
                }
            }catch (Exception ignore){
                // Any exception, for example a SecurityException when the app lacks the location
                // permission that getAllCellInfo needs, is printed. cellStrength is only assigned
                // as the last step of each branch, so the method then returns null.
                ignore.printStackTrace();
            }
        }
        return cellStrength;
    }

    /**
     * Get dBm from the old API
     * @param signalStrength signal strength
     * @return dbm
     */
    static public int getDbm(SignalStrength signalStrength){

        int dbm;
        // GSM readings go through getGsmDbm, which converts the asu value. The other branch
        // returns the CDMA dBm as reported. signalStrength is dereferenced without a check, so it
        // must be non-null.
        if(signalStrength.isGsm()){
            dbm = getGsmDbm(signalStrength);
        }
        else {
            dbm =signalStrength.getCdmaDbm();
        }

        return dbm;
    }
    /**
     * Get asu level from the old API
     * @param signalStrength signal strength
     * @return asu level
     */
    static public int getAsuLevel(SignalStrength signalStrength){

        int asuLevel;
        // For GSM the raw asu value is returned as is, so the unknown code 99 passes through
        // unchanged.
        if(signalStrength.isGsm()){
            asuLevel = signalStrength.getGsmSignalStrength();
        }
        else {
            // On non-GSM phones both CDMA and EVDO asu levels are computed. A zero from one side
            // means that side is ignored; otherwise the smaller value wins. With CDMA 4 and EVDO 8
            // the result is 4.
            int cdmaAsuLevel = getCdmaAsuLevel(signalStrength);
            int evdoAsuLevel = getEvdoAsuLevel(signalStrength);
            if(evdoAsuLevel == 0){
                asuLevel = cdmaAsuLevel;
            }else if (cdmaAsuLevel == 0){
                asuLevel = evdoAsuLevel;
            }else if(cdmaAsuLevel < evdoAsuLevel){
                asuLevel = cdmaAsuLevel;
            }else{
                asuLevel = evdoAsuLevel;
            }

        }

        return asuLevel;
    }
    /**
     * Get level from the old API
     * @param signalStrength signal strength
     * @return calculated level
     */
    static public int getLevel(SignalStrength signalStrength){
        // Starting at none-or-unknown means a null signalStrength yields 0 instead of throwing,
        // unlike getDbm and getAsuLevel.
        int level = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        if (signalStrength != null) {
            if (signalStrength.isGsm()) {
                level = getGsmLevel(signalStrength);
            } else {
                // The CDMA and EVDO levels are combined the same way as the asu levels. A 0 means
                // that technology has no reading, and the other one is used; otherwise the weaker
                // of the two is kept. For CDMA GOOD (3) and EVDO MODERATE (2) the result is 2.
                int cdmaLevel =  getCdmaLevel(signalStrength);
                int evdoLevel = getEvdoLevel(signalStrength);
                if(evdoLevel == 0){
                    level = getCdmaLevel(signalStrength);
                }else if (cdmaLevel == 0){
                    level = getEvdoLevel(signalStrength);
                }else if(cdmaLevel < evdoLevel){
                    level = cdmaLevel;
                }else{
                    level = evdoLevel;
                }
            }
        }
        return level;
    }

     /**
     * Get Evdo asu level
     * @param signalStrength signal strength
     * @return asu level
     */
    static public int getEvdoAsuLevel(SignalStrength signalStrength){
        // Each measure maps to an asu-style value of 16, 8, 4, 2 or 1, with 99 for readings below
        // the lowest step. Returning the smaller value keeps the weaker reading, and 99 only
        // survives when both readings are out of range. Example: -80 dBm gives 4 and SNR 6 gives
        // 8, so the result is 4.
        int dBm = signalStrength.getEvdoDbm();
        int ecio = signalStrength.getEvdoSnr();
        int levelDbm;
        int levelEcio;
        if (dBm >= -65) levelDbm = 16;
        else if (dBm >= -75) levelDbm = 8;
        else if (dBm >= -85) levelDbm = 4;
        else if (dBm >= -95) levelDbm = 2;
        else if (dBm >= -105) levelDbm = 1;
        else levelDbm = 99;

        if (ecio >= 7) levelEcio = 16;
        else if (ecio >= 6) levelEcio = 8;
        else if (ecio >= 5) levelEcio = 4;
        else if (ecio >= 3) levelEcio = 2;
        else if (ecio >= 1) levelEcio = 1;
        else levelEcio = 99;

        return  (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }
    /**
     * Get Cdma asu level
     * @param signalStrength signal strength
     * @return asu level
     */
    static public int getCdmaAsuLevel(SignalStrength signalStrength){
        // Uses the same 16/8/4/2/1 steps as the EVDO version, but with CDMA thresholds. Ec/Io is
        // compared in tenths of a dB, so -100 means -10.0 dB. Example: -88 dBm gives 4 and Ec/Io
        // -95 gives 8, so 4 is returned; 99 appears only when both readings are below their lowest
        // step.
        int dBm = signalStrength.getCdmaDbm();
        int ecio = signalStrength.getCdmaEcio();
        int levelDbm;
        int levelEcio;

        if (dBm >= -75) levelDbm = 16;
        else if (dBm >= -82) levelDbm = 8;
        else if (dBm >= -90) levelDbm = 4;
        else if (dBm >= -95) levelDbm = 2;
        else if (dBm >= -100) levelDbm = 1;
        else levelDbm = 99;
        // Ec/Io are in dB*10
        if (ecio >= -90) levelEcio = 16;
        else if (ecio >= -100) levelEcio = 8;
        else if (ecio >= -115) levelEcio = 4;
        else if (ecio >= -130) levelEcio = 2;
        else if (ecio >= -150) levelEcio = 1;
        else levelEcio = 99;

        return  (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    /**
     * Get GSM dBm
     *
     * @param signal signal strength
     * @return dBm
     */
    public static int getGsmDbm(SignalStrength signal) {
        int dBm;
        int asu = signal.getGsmSignalStrength();
        // 99 is the GSM code for an unknown asu; folding it into -1 lets one test below cover both
        // cases. Otherwise dBm follows the linear rule -113 + 2 * asu, so asu 15 gives -83 dBm and
        // asu 0 gives -113. An unknown reading returns -1, which callers must tell apart from real
        // negative dBm values.
        if (asu == 99) asu = -1;
        if (asu != -1) dBm = -113 + 2 * asu;
        else dBm = -1;

        return dBm;
    }
    /**
     * Get GSM level
     *
     * @param signal signal strength
     * @return level
     */
    private static int getGsmLevel(SignalStrength signal) {
        int level = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        int asu = signal.getGsmSignalStrength();

        // The 99 test must come before the upper steps, or an unknown reading would count as
        // GREAT. The remaining bands are 12 and up GREAT, 8 to 11 GOOD, 5 to 7 MODERATE and 3 to 4
        // POOR; for example, asu 10 gives GOOD.
        if (asu <= 2 || asu == 99) level = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        else if (asu >= 12) level = SIGNAL_STRENGTH_GREAT;
        else if (asu >= 8)  level = SIGNAL_STRENGTH_GOOD;
        else if (asu >= 5)  level = SIGNAL_STRENGTH_MODERATE;
        else level = SIGNAL_STRENGTH_POOR;

        return level;
    }

    /**
     * Get Cdma Level
     *
     * @param signal signal strength
     * @return level
     */
   static public int getCdmaLevel(SignalStrength signal) {
        int dBm = signal.getCdmaDbm();
        int levelDbm = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        int ecio = signal.getCdmaEcio();
        int levelEcio = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        // The dBm and Ec/Io readings are banded separately onto the 0 to 4 scale, and the weaker
        // band is returned. Example: -90 dBm is MODERATE and Ec/Io -95 (-9.5 dB) is GOOD, so the
        // result is MODERATE (2).
        if (dBm >= -75) levelDbm = SIGNAL_STRENGTH_GREAT;
        else if (dBm >= -85) levelDbm = SIGNAL_STRENGTH_GOOD;
        else if (dBm >= -95) levelDbm = SIGNAL_STRENGTH_MODERATE;
        else if (dBm >= -100) levelDbm = SIGNAL_STRENGTH_POOR;
        else levelDbm = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        // Ec/Io are in dB*10
        if (ecio >= -90) levelEcio = SIGNAL_STRENGTH_GREAT;
        else if (ecio >= -110) levelEcio = SIGNAL_STRENGTH_GOOD;
        else if (ecio >= -130) levelEcio = SIGNAL_STRENGTH_MODERATE;
        else if (ecio >= -150) levelEcio = SIGNAL_STRENGTH_POOR;
        else levelEcio = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        return  (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    /**
     * Get EVDO Level
     *
     * @param signal signal strength
     * @return level
     */
    static public int getEvdoLevel(SignalStrength signal) {
        int dBm = signal.getEvdoDbm();
        int levelDbm = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        int ecio = signal.getEvdoSnr();
        int levelEcio = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        // EVDO uses the same scheme, with SNR in place of Ec/Io. Example: -70 dBm is GOOD and SNR
        // 4 is MODERATE, so MODERATE (2) is returned. If either reading is below its lowest band,
        // the result is 0, because the smaller value wins.
        if (dBm >= -65) levelDbm = SIGNAL_STRENGTH_GREAT;
        else if (dBm >= -75) levelDbm = SIGNAL_STRENGTH_GOOD;
        else if (dBm >= -90) levelDbm = SIGNAL_STRENGTH_MODERATE;
        else if (dBm >= -105) levelDbm = SIGNAL_STRENGTH_POOR;
        else levelDbm = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        if (ecio >= 7) levelEcio = SIGNAL_STRENGTH_GREAT;
        else if (ecio >= 5) levelEcio = SIGNAL_STRENGTH_GOOD;
        else if (ecio >= 3) levelEcio = SIGNAL_STRENGTH_MODERATE;
        else if (ecio >= 1) levelEcio = SIGNAL_STRENGTH_POOR;
        else levelEcio = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;

        return  (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    /**
     * Get all the info from the mobile network in an array
     * @param signalStrength the signal strength object from a phone state listener
     * @return Array with dBm, asu level and level
     */
    static public int[] getStrenghtInfo(Context context,SignalStrength signalStrength) {
        // The array has three slots in a fixed order: index 0 holds dBm, index 1 the asu level and
        // index 2 the 0 to 4 level. Callers read it by position, so the order must not change.
        int[] ret = new int[3];

        //Check API to use
        CellSignalStrength cellSignalStrength = getNewApiSignalStrength(context);
        // The newer API is used only when it produced a CellSignalStrength. Otherwise the values
        // come from the legacy SignalStrength, which must then be non-null for the dBm and asu
        // calls. The version test repeats the one inside getNewApiSignalStrength, so the
        // CellSignalStrength methods are only reached on API 17 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && cellSignalStrength != null) {
            ret[0] = cellSignalStrength.getDbm();
            ret[1] = cellSignalStrength.getAsuLevel();
            ret[2] = cellSignalStrength.getLevel();

        } else { //use old API
            ret[0] = getDbm(signalStrength);
            ret[1] = getAsuLevel(signalStrength);
            ret[2] = getLevel(signalStrength);
        }
            return ret;
    }

    public static String getPhoneName() {
        // The Bluetooth adapter name is tried first. A null or empty result falls back to a name
        // built from the build manufacturer and model.
        String name = getPhoneNameBT();
        if(name == null || name.isEmpty()){
            name = getDeviceName();
        }

        return name;
    }
    private static String getPhoneNameBT(){
        String name;
        try{
            // Any failure is caught and turned into null so that getPhoneName can fall back. One
            // example is a device with no Bluetooth adapter, where getDefaultAdapter returns null
            // and getName throws.
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            name = myDevice.getName();
        }catch (Exception e){
            name= null;
        }
        return name;
    }

    private static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // When the model already begins with the manufacturer, the manufacturer is not repeated;
        // the test is case-sensitive. For manufacturer maker and model maker T1 the name is Maker
        // T1. A model of T1 also gives Maker T1, built as the capitalized manufacturer, a space
        // and the model.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);

        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input gives an empty string. Otherwise only the first character is
        // upper-cased and the rest is kept, so a string that already starts in upper case is
        // returned unchanged.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
