package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;

/**
 * The top table in the hierarchy, with no parent. Test results cascade from it, and its state
 * column records upload status.
 */
public class TestSuiteTable extends ITable {

	/** The table name */
	public static final String TABLE_NAME = "test_suites";

	/**
	 * Has the same value as ITable.COL_STATE.
	 */
	public static final String COL_STATE ="state";

	/**
	 * Declared integer, yet prepareContent writes scheduling.toString(). Under SQLite type
	 * affinity, numeric text becomes an integer and other text stays text.
	 */
	public static final String COL_TEST_SCHEDULE_TYPE = "schedule_type";
	public static final String COL_TEST_DATE_START = "start_date";
	public static final String COL_TEST_DATE_END = "end_date";

	/**
	 * The definition of the state column
	 */
	public final static String CREATE_STATE = COL_STATE + " integer default "
			+RowState.NEW;

	/**
	 * A statement for creating the table
	 */
	final static String CREATE_TABLE = "create table " + TABLE_NAME+ " (" 
			+ COL_ID+ " integer primary key autoincrement"
			+ ", " +COL_TEST_DATE_START+"  datetime default current_timestamp"
			+ ", " +COL_TEST_DATE_END+"  datetime default current_timestamp"
			+ ", " +COL_TEST_SCHEDULE_TYPE+" integer not null"
			+", "+CREATE_STATE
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

	/*---------Content values preparation ------------------*/
	public static ContentValues prepareContent(TestSuite ts){
		// State is not set here, so a new row gets the default 0 (NEW). It is changed only through
		// prepareContentForState.
		ContentValues cv = new ContentValues();
		if(ts.startTime!=null)
			cv.put(COL_TEST_DATE_START, MeasurementsSqlHelper.sqlDateFormat.format(ts.startTime)); 
		if(ts.endTime!=null)
			cv.put(COL_TEST_DATE_END, MeasurementsSqlHelper.sqlDateFormat.format(ts.endTime)); 
		cv.put(COL_TEST_SCHEDULE_TYPE, ts.scheduling.toString());
		return cv;

	}

	/**
	 * Touches only the state column, for an update that sets, for example, UPLOADED (1).
	 */
	public static ContentValues prepareContentForState(TestSuite ts){
		ContentValues cv = new ContentValues();
		cv.put(COL_STATE, ts.state.getIntValue());
		return cv;
	}

	/**
	 * Matches on the exact formatted start and end dates, so both times must be non-null and
	 * formatted the same way as at insert. Suites with equal start and end times all match.
	 */
	public static String prepareWhereClauseToFind(TestSuite ts){
		return COL_TEST_DATE_START + "='"+ MeasurementsSqlHelper.sqlDateFormat.format(ts.startTime)+"'"
				+" AND "
				+COL_TEST_DATE_END + "='"+ MeasurementsSqlHelper.sqlDateFormat.format(ts.endTime)+"'"
				;
	}


}
