/*
 * Gives each of the five measure tables a content URI under the MeasureProvider authority and its
 * column names. From those columns it builds an identity projection map. Every nested class pairs
 * CONTENT_URI with COLUMNS, and its getProjectionMap maps each listed column to itself. Adding a
 * column to a table therefore also means adding it to COLUMNS here.
 */
package ec.europa.eu.smartmonitor.db.metadata;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Content URIs and column lists of the measure database tables, as served by MeasureProvider.
 */
public class DBMeasureMetaData {

    public static final String AUTHORITY = "ec.europa.eu.smartmonitor.db.MeasureProvider";

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /** Identity map of the columns, for SQLiteQueryBuilder.setProjectionMap. */
    private static Map<String, String> identity(String[] columns) {
        // Each call builds a new map, so a caller that changes its copy affects no other query.
        Map<String, String> map = new HashMap<String, String>();
        for (String c : columns) {
            map.put(c, c);
        }
        return map;
    }

    public static class SessionTableMetaData {
        public static final Uri CONTENT_URI = uri("sessions");
        /**
         * The names must match the table's columns letter for letter, because the projection map
         * passes them through unchanged.
         */
        public static final String[] COLUMNS = {"_id", "nSessionStart", "nSessionEnd", "sCountryIso", "sOperator",
                "sOperatorName", "sDeviceId", "sSoftwareCode", "sSoftwareVer", "isSessionRunning", "isSessionSended",
                "isSessionEnded", "hServerSessionId", "isSourcesSended", "nMinLocationLatitude", "nMinLocationLongitude",
                "nMaxLocationLatitude", "nMaxLocationLongitude"};

        public static Map<String, String> getProjectionMap() {
            return identity(COLUMNS);
        }
    }

    public static class SourcesTableMetaData {
        public static final Uri CONTENT_URI = uri("signalsources");
        /**
         * Spellings such as nStrenghInDbm in these lists stand as the tables name them; correcting
         * one here alone would break the queries that use it.
         */
        public static final String[] COLUMNS = {"_id", "hSessionId", "nTimeFound", "bHasGpsTimeDifference",
                "nGpsTimeDifference", "sSourceUniqueIdentifier", "sType", "sWifiBSSID", "sWifiSSID", "sWifiCapabilities",
                "sWifiMacAddress", "nWifiNetworkId", "nTelNetworkType", "nCid", "nLac", "nPsc", "nLteCi", "nLtePci",
                "nLteTac", "nMcc", "nMnc", "nCdmaBaseStationLatitude", "nCdmaBaseStationLongitude", "nCdmaNetworkId",
                "nCdmaSystemId", "nCdmaBaseStationId", "sOperatorAlphaShort", "sOperatorAlphaLong", "sOperatorNumber",
                "sSimOperatorNumber", "sSimOperatorName", "sSimCountryIso", "hServerId", "bIsMeasuresSended"};

        public static Map<String, String> getProjectionMap() {
            return identity(COLUMNS);
        }
    }

    public static class MeasuresTableMetaData {
        public static final Uri CONTENT_URI = uri("measures");
        public static final String[] COLUMNS = {"_id", "hSourceId", "sType", "nMeasureTime", "bHasGpsTimeDifference",
                "nGpsTimeDifference", "nStrenghInDbm", "nLocationLongitude", "nLocationLatitude", "nLocationAltitude",
                "nLocationAccuracy", "sLocationProvider", "nWifiFreq", "nWifiLinkSpeed", "nWifiRssi",
                "nGsmOriginalSignalStrengh", "nGsmBitRate", "nCdmaEcIo", "nEvdoDbm", "nEvdoEcIo", "nEvdoSnr", "nUmtsEcio",
                "nUmtsRscp", "nSignalStrenghCode", "nStrenghGsmSignalBar", "nLteCqi", "nLteRsrp", "nLteSignalStrengh",
                "nLteTimeAdv", "nNetworkType", "hServerId", "bIsMeasuresSended", "nInRoaming"};

        public static Map<String, String> getProjectionMap() {
            return identity(COLUMNS);
        }
    }

    public static class SensorsTableMetaData {
        public static final Uri CONTENT_URI = uri("sensors");
        /**
         * The sensor columns here match the fields of SensorBean, plus _id, hServerId and
         * bIsSensorSended.
         */
        public static final String[] COLUMNS = {"_id", "nCreationTime", "nType", "sVendor", "nVersion", "nMaximumRange",
                "sName", "hServerId", "bIsSensorSended"};

        public static Map<String, String> getProjectionMap() {
            return identity(COLUMNS);
        }
    }

    public static class SensMeasuresTableMetaData {
        public static final Uri CONTENT_URI = uri("sensmeasures");
        /**
         * A sensor reading refers to its sensor through hSensorId, not through a sensor name.
         */
        public static final String[] COLUMNS = {"_id", "nMeasureTime", "bHasGpsTimeDifference", "nGpsTimeDifference",
                "hSensorId", "nPower", "nResolution", "nLocationLongitude", "nLocationLatitude", "nLocationAltitude",
                "nLocationAccuracy", "sLocationProvider", "hServerId", "bIsMeasuresSended"};

        public static Map<String, String> getProjectionMap() {
            return identity(COLUMNS);
        }
    }
}
