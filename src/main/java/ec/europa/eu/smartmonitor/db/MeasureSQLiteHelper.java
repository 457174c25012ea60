/*
 * Defines the SQLite schema the app stores its readings in: five tables for sessions, signal
 * sources, signal measures, sensors and sensor measures. Each table has an autoincrement _id, and
 * four of them also have an hServerId column. The helper opens the database at the external path
 * built by FileUtils and creates the tables on a new file. When an older version is found it adds
 * the missing columns, and recreateDB can drop and rebuild everything. The CREATE statements
 * describe the newest schema, so any column added to them must also be added in onUpgrade.
 */
package ec.europa.eu.smartmonitor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ec.europa.eu.smartmonitor.common.utils.FileUtils;

/**
 * Manages SQLite db for the project.
 * 
 * 
 */
public class MeasureSQLiteHelper extends SQLiteOpenHelper {

    // database version
    public static final int DATABASE_VERSION = 35;

    // Create Table private statements

    // Table measures
    private static final String MEASURES_CREATE = "CREATE TABLE measures "
            + "("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "hSourceId INTEGER,"
            + "sType TEXT, "

            // measure time
            + "nMeasureTime INTEGER,"
            + "bHasGpsTimeDifference INTEGER,"
            + "nGpsTimeDifference INTEGER,"

            // strength sensing data
            + "nStrenghInDbm INTEGER," 
            + "nLocationLongitude REAL,"
            + "nLocationLatitude REAL,"
            + "nLocationAltitude REAL,"
            + "nLocationAccuracy REAL,"
            + "sLocationProvider TEXT,"

            // wifi sensing data
            + "nWifiFreq INTEGER,"
            + "nWifiLinkSpeed INTEGER,"
            + "nWifiRssi INTEGER,"

            // gsm sensing data
            + "nGsmOriginalSignalStrengh INTEGER," 
            + "nGsmBitRate INTEGER," 

            // cdma
            + "nCdmaEcIo REAL," 

            // evdo (3G cdma)
            + "nEvdoDbm REAL," 
            + "nEvdoEcIo REAL," 
            + "nEvdoSnr REAL," 

            // umts
            + "nUmtsEcio INTEGER," 
            + "nUmtsRscp INTEGER," 

            + "nSignalStrenghCode INTEGER,"
            + "nStrenghGsmSignalBar INTEGER," 

            // lte
            + "nLteCqi INTEGER," 
            + "nLteRsrp INTEGER,"
            + "nLteSignalStrengh INTEGER," 
            + "nLteTimeAdv INTEGER," 

            // network type
            + "nNetworkType INTEGER,"

            + "hServerId INTEGER,"
            + "bIsMeasuresSended INTEGER,"

            // inRoaming
            + "nInRoaming INTEGER" + ");";

    // Table sources
    private static final String SOURCES_CREATE = "CREATE TABLE signalsources "
            + "( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "hSessionId INTEGER,"
            + "nTimeFound INTEGER,"
            + "bHasGpsTimeDifference INTEGER,"
            + "nGpsTimeDifference INTEGER,"
            + "sSourceUniqueIdentifier TEXT," + "sType TEXT,"

            // wifi
            + "sWifiBSSID TEXT," + "sWifiSSID TEXT,"
            + "sWifiCapabilities TEXT," + "sWifiMacAddress TEXT,"
            + "nWifiNetworkId INTEGER,"

            // gsm
            + "nTelNetworkType INTEGER," + "nCid INTEGER," + "nLac INTEGER,"
            + "nPsc INTEGER,"

            // lte
            + "nLteCi INTEGER," + "nLtePci INTEGER," + "nLteTac INTEGER,"

            + "nMcc INTEGER," + "nMnc INTEGER,"

            // cdma
            + "nCdmaBaseStationLatitude INTEGER," + "nCdmaBaseStationLongitude INTEGER,"
            + "nCdmaNetworkId TEXT," + "nCdmaSystemId INTEGER," + "nCdmaBaseStationId INTEGER,"

            + "sOperatorAlphaShort TEXT," + "sOperatorAlphaLong TEXT," + "sOperatorNumber TEXT,"

            //sim info 
            +"sSimOperatorNumber TEXT,"
            +"sSimOperatorName TEXT,"
            +"sSimCountryIso TEXT,"

            + "hServerId INTEGER,"
            + "bIsMeasuresSended INTEGER" 
            + ");";

    // Table sessions
    private static final String SESSIONS_CREATE = "CREATE TABLE sessions "
            + "(" 
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
            + "nSessionStart INTEGER," 
            + "nSessionEnd INTEGER," 
            + "sCountryIso TEXT," 
            + "sOperator TEXT," 
            + "sOperatorName TEXT," 
            + "sDeviceId TEXT," 
            + "sSoftwareCode TEXT," 
            + "sSoftwareVer TEXT,"
            + "isSessionRunning INTEGER," 
            + "isSessionSended INTEGER," 
            + "isSessionEnded INTEGER," 
            + "hServerSessionId INTEGER," 
            + "isSourcesSended INTEGER,"
            + "nMinLocationLatitude REAL," 
            + "nMinLocationLongitude REAL," 
            + "nMaxLocationLatitude REAL,"
            + "nMaxLocationLongitude REAL " + ");";

    //Table Sensors Creation
    private static final String SENSORS_CREATE = "CREATE TABLE sensors "
            + "(" 
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," 
            + "nCreationTime INTEGER," 
            + "nType INTEGER," 
            + "sVendor TEXT," 
            + "nVersion INTEGER," 
            + "nMaximumRange REAL," 
            + "sName TEXT," 
            + "hServerId INTEGER,"
            + "bIsSensorSended INTEGER" 
            + ");";       

    //Table SensMeasures Creation
    private static final String SENSMEASURE_CREATE = "CREATE TABLE sensmeasures "
            + "(" 
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," 

            //Measure time
            + "nMeasureTime INTEGER,"
            + "bHasGpsTimeDifference INTEGER,"
            + "nGpsTimeDifference INTEGER,"

            + "hSensorId INTEGER,"
            + "nPower REAL," 
            + "nResolution REAL," 

            //Last Location reading
            + "nLocationLongitude REAL," 
            + "nLocationLatitude REAL," 
            + "nLocationAltitude REAL," 
            + "nLocationAccuracy REAL," 
            + "sLocationProvider TEXT," 

            + "hServerId INTEGER,"
            + "bIsMeasuresSended INTEGER" 
            + ");";    


    /**
     * Opens the database file under the app's external SRM_Data folder, using a separate file when
     * useTestDb is true. If that path is null because external storage is unavailable,
     * SQLiteOpenHelper uses an in-memory database, whose data is lost when it closes.
     */
    public MeasureSQLiteHelper(Context context, boolean useTestDb) {
        // DATABASE_VERSION is compared with the version stored in the file: a stored 0 triggers
        // onCreate, and a lower nonzero version triggers onUpgrade.
        super(context, FileUtils.getDbDefaultExternalPath(context, (useTestDb ? "temp-srm-smartmeasures.db"
                : "srm-smartmeasures.db")), new LeaklessCursorFactory(), DATABASE_VERSION);

    }

    /**
     * Runs when the stored version is 0, as for a new file, and creates all five tables from the
     * statements above. Those statements declare no foreign keys, so their order does not matter
     * to SQLite.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SESSIONS_CREATE);
        database.execSQL(SOURCES_CREATE);
        database.execSQL(MEASURES_CREATE);
        database.execSQL(SENSORS_CREATE);
        database.execSQL(SENSMEASURE_CREATE);
    }
    
    /**
     * Discards every row by dropping all five tables and rebuilding the current schema. IF EXISTS
     * lets this run even when some tables are missing, for example on a half-built database.
     */
    public void recreateDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS signalsources");
        db.execSQL("DROP TABLE IF EXISTS measures");
        db.execSQL("DROP TABLE IF EXISTS sensors");
        db.execSQL("DROP TABLE IF EXISTS sensmeasures");

        onCreate(db);
    }

    /**
     * Adds the columns that older schemas lack instead of rebuilding, so stored rows survive and
     * read NULL in the new columns. Each ADD COLUMN throws if the column already exists, so every
     * branch must add exactly what its range of old versions is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("SRM", "Upgrading database from version " + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
        // From version 31 or older, both the three SIM columns of signalsources and nInRoaming in
        // measures are added. For example, upgrading 30 to 35 runs all four statements here and
        // skips the next branch.
        if (oldVersion <= 31){
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimOperatorNumber TEXT");
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimOperatorName TEXT");
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimCountryIso TEXT");
            db.execSQL("ALTER TABLE measures ADD COLUMN nInRoaming INTEGER");
         }
         else if (oldVersion <= 34){
            // From 32 to 34 only the SIM columns are added and measures is left unchanged, so 33
            // to 35 runs just these three statements. A stored version of 35 never reaches this
            // code, because SQLiteOpenHelper calls onUpgrade only for a lower stored version.
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimOperatorNumber TEXT");
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimOperatorName TEXT");
            db.execSQL("ALTER TABLE signalsources ADD COLUMN sSimCountryIso TEXT");
         }
    }
}
