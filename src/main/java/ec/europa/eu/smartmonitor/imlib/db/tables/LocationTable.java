package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

/**
 * Holds one row per recorded location of a test result, linked to test_results through parent_id.
 */
public class LocationTable extends ITable {
	
	/** The table name */
	public static final String TABLE_NAME = "locations";
	
	/**
	 * prepareContent writes location.getProvider() unchanged and does not map it to one of these
	 * codes.
	 */
	public static final String LOCATION_PROVIDER_GPS = "gps";
	public static final String LOCATION_PROVIDER_NETWORK = "net";
	public static final String LOCATION_PROVIDER_PASSIVE = "pas";
	
	
	/**
	 * A statement for creating the table
	 */
	final static String CREATE_TABLE = "create table " + TABLE_NAME 
			+ "("+CREATE_ID
			+", " +LocationTable.COL_LOCATION_PROVIDER+" text not null" 
			+", " +LocationTable.COL_LOCATION_LAT+"  real"
			+", " +LocationTable.COL_LOCATION_LON+"  real"
			+", " +LocationTable.COL_LOCATION_ALT+" real"
			+", " +LocationTable.COL_LOCATION_ACCURACY+" real"
			+", " +LocationTable.COL_LOCATION_DATE+"  datetime default current_timestamp"
			
			//the additional measurements
			+", " +LocationTable.COL_LOCATION_SPEED+" real"
			+", " +LocationTable.COL_LOCATION_BEARING+" real" 
			
			//connection with the test result
			+", " +COL_PARENT_ID+" integer not null"
			+", "+generateTheCreateStringForForeignKeyConstraint(COL_PARENT_ID,
					TestResultTable.TABLE_NAME, TestResultTable.COL_ID)
			+ ");";

	
	/**
	 * This method is called when the table is created
	 * @param db the database
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	/**
	 * This method is called when the database table is updated.
	 * @param db the database
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		//do nothing for now
	}
	
	/*---------Content values preparation ------------------*/
	public static ContentValues prepareContent(Location location, long resultId){
		// The date column is not set here, so it takes the current_timestamp default, which is the
		// insert time.
		ContentValues cv = new ContentValues();
		cv.put(COL_PARENT_ID, resultId);
		cv.put(COL_LOCATION_PROVIDER, location.getProvider());
		// Latitude, longitude and altitude are doubles, while accuracy, speed and bearing are
		// floats; all of them go into real columns. A Location without speed or bearing reports 0,
		// and 0 is what gets stored.
		cv.put(COL_LOCATION_LAT, location.getLatitude());
		cv.put(COL_LOCATION_LON, location.getLongitude());
		cv.put(COL_LOCATION_ACCURACY, location.getAccuracy());
		cv.put(COL_LOCATION_ALT, location.getAltitude());
		cv.put(COL_LOCATION_SPEED, location.getSpeed());
		cv.put(COL_LOCATION_ACCURACY, location.getAccuracy());
		cv.put(COL_LOCATION_BEARING, location.getBearing());
		return cv;
		
	}

	/*-------- columns ---------*/
	public static final String COL_LOCATION_PROVIDER = "provider";
	/**
	 * These are compile-time constants and are inlined, so CREATE_TABLE above can use them even
	 * though they are declared later.
	 */
	public static final String COL_LOCATION_LAT = "lat";
	public static final String COL_LOCATION_LON = "lon";
	public static final String COL_LOCATION_ALT = "altitude";
	public static final String COL_LOCATION_ACCURACY = "accuracy";
	public static final String COL_LOCATION_DATE = "date";
	
	//the additional measurements
	public static final String COL_LOCATION_SPEED = "speed";
	public static final String COL_LOCATION_BEARING = "bearing";

}
