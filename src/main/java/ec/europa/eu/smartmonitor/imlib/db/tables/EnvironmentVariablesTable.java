package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one row per environment variable of a test result. Rows hang off a test_results row
 * through parent_id, so deleting or re-keying that test result cascades to them.
 */
public class EnvironmentVariablesTable extends ITable{

	/** The table name */
	public static final String TABLE_NAME = "environment";

	public static final String COL_ENV_NAME = "name";
	public static final String COL_ENV_VALUE = "value";
	public static final String COL_ENV_VALUE_TYPE = "value_type";

	/**
	 * Filled from the variable's own measurement date. The current_timestamp default only applies
	 * when the value is left out of the insert.
	 */
	public static final String COL_MEASUREMENT_DATE = "date";

	/**
	 * A statement for creating the table
	 */
	final static String CREATE_TABLE = "create table " + TABLE_NAME 
		+ "("+CREATE_ID
		+", " +COL_ENV_NAME+" text not null" 
		+", " +COL_ENV_VALUE+"  text not null"
		+", " +COL_ENV_VALUE_TYPE+"  text not null"
		+", " +COL_MEASUREMENT_DATE+"  datetime default current_timestamp"
		//connect with the test results
		+", " +COL_PARENT_ID+"  integer not null"
		+", " +generateTheCreateStringForForeignKeyConstraint(COL_PARENT_ID, 
				TestResultTable.TABLE_NAME, TestResultTable.COL_ID) 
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


	/**
	 * Prepares one row of content values for each environment variable of the test result.
	 * @param tr - The TestResult whose environment variables are stored
	 * @param testResultDbId -the DB id of the test result
	 * @return the rows to insert
	 */
	public static List<ContentValues> prepareContent(TestResult tr, long testResultDbId){
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
		// Any exception, such as a missing environment list, ends the loop. Rows already built are
		// still returned, so the list may be partial or empty.
		try {
			for (EnvironmentVariable ev : tr.environment) {
				if (ev.getValue() == null) continue;
				ContentValues cv = new ContentValues();				
				cv.put(COL_ENV_NAME, ev.getName());
				// The value is stored as text next to its simple class name so
				// obtainValueTypeFromDb can rebuild it. For example, Integer 42 is stored as "42"
				// with type "Integer".
				cv.put(COL_ENV_VALUE, ev.getValue().toString());
				cv.put(COL_ENV_VALUE_TYPE, obtainValueTypeToPutInDb(ev.getValue()));
				cv.put(COL_MEASUREMENT_DATE, MeasurementsSqlHelper.sqlDateFormat.format(ev.getMeasurementDate()));
				cv.put(COL_PARENT_ID, testResultDbId);
				cvList.add(cv);				
			}
		} catch (Exception e) {
			/*Do nothing if no environment values are defined*/
		}
		return cvList;
	}
	
	
	/**
	 * The name of the java class (short one) e.g. String
	 * @param value
	 * @return
	 */
	public static String obtainValueTypeToPutInDb(Object value){
		// The package is dropped, so java.lang.Integer becomes "Integer". Reading it back depends
		// on the java.lang fallback.
		return value.getClass().getSimpleName();
	}
	
	/**
	 * Rebuilds the value from the stored class name and its string form,
	 * using the class constructor that takes a String.
	 * @param dbValueType
	 * @param dbValue
	 * @return
	 * @throws NoSuchMethodException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	@SuppressWarnings("unchecked")
	public static Object obtainValueTypeFromDb(String dbValueType, String dbValue) 
			throws 
			NoSuchMethodException,
			ClassNotFoundException,
			InstantiationException,
			IllegalAccessException,
			IllegalArgumentException,
			InvocationTargetException
			{
		Class clazz;
		try {
			// A stored simple name such as "Integer" fails here and is then found as
			// java.lang.Integer. Classes outside java.lang cannot be resolved from a simple name.
			clazz = Class.forName(dbValueType);
		} catch (ClassNotFoundException e) {
			//try to search in java.lang
			clazz = Class.forName("java.lang."+dbValueType);
		}
		
		// The class needs a public constructor taking one String, as Integer, Long, Double,
		// Boolean and String have. Otherwise NoSuchMethodException is thrown, and a parse failure
		// inside the constructor comes back wrapped in InvocationTargetException.
		Constructor ctor = clazz.getConstructor(String.class);
		return ctor.newInstance(dbValue);
	}


}
