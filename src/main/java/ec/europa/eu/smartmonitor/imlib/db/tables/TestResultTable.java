package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;

/**
 * Holds one row per test, linked to a test_suites row. Rows in results_pool, environment and
 * locations point at these rows.
 */
public class TestResultTable extends ITable {

	/** The table name */
	public static final String TABLE_NAME = "test_results";

	public static final String COL_TEST_NAME = "name";
	public static final String COL_TEST_DATE_START = "start_date";
	public static final String COL_TEST_DATE_END = "end_date";
	public static final String COL_TEST_SUCCESS = "success";

	/**
	 * A statement for creating the table
	 */
	final static String CREATE_TABLE = "create table " + TABLE_NAME 
			+ "("+CREATE_ID
			+", " +COL_TEST_NAME+" text not null" 
			+", " +COL_TEST_DATE_START+"  datetime default current_timestamp"
			+", " +COL_TEST_DATE_END+"  datetime default current_timestamp"
			+", " +COL_TEST_SUCCESS+" integer" 
			//connect with test suites
			+", " +COL_PARENT_ID+" integer not null"
			+", " +generateTheCreateStringForForeignKeyConstraint(COL_PARENT_ID, TestSuiteTable.TABLE_NAME, TestSuiteTable.COL_ID) 
			+ ");";

	/**
	 * This method is called when the table is created
	 * @param database the database
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(CREATE_TABLE);
	}

	/**
	 * This method is called when the database table is updated.
	 * @param database the database
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		//do nothing for now
	}
	
	public static ContentValues prepareContent(TestResult tr, long testSuiteDbId){
		ContentValues cv = new ContentValues();
		cv.put(COL_TEST_NAME, tr.name); 
		// A missing date is left out so the column default fills it with the insert time.
		if(tr.timeTestBegan!=null)
			cv.put(COL_TEST_DATE_START, MeasurementsSqlHelper.sqlDateFormat.format(tr.timeTestBegan)); 
		if(tr.timeTestEnded!=null)
			cv.put(COL_TEST_DATE_END, MeasurementsSqlHelper.sqlDateFormat.format(tr.timeTestEnded)); 
		cv.put(COL_TEST_SUCCESS, tr.isSuccessful); 
		// Must be the _id of an existing test suite, because the column is not null and carries a
		// foreign key.
		cv.put(COL_PARENT_ID, testSuiteDbId); 
		return cv;
	}
}
