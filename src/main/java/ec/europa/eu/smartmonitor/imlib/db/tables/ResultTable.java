package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import ec.europa.eu.smartmonitor.imlib.results.TestResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This is the table for the associated results of the measurements. This is 
 * used in a key value store mode where the name column holds the name of the 
 * result and the value column holds the data.
 */
public class ResultTable extends ITable {

	/** The table name */
	public static final String TABLE_NAME = "results_pool";

	public static final String COL_RESULT_NAME = "name";
	public static final String COL_RESULT_VALUE = "value";
	public static final String COL_RESULT_VALUE_TYPE = "value_type";

	/**
	 * A statement for creating the table
	 */
	final static String CREATE_TABLE = "create table " + TABLE_NAME 
		+ "("+CREATE_ID
		+", " +COL_RESULT_NAME+" text not null" 
		+", " +COL_RESULT_VALUE+"  text not null"
		+", " +COL_RESULT_VALUE_TYPE+"  text not null"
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
	 * There can be more than one value per test result, one row is prepared for each
	 */
	public static List<ContentValues> prepareContent(TestResult tr, long testResultDbId){
		
		// Returned even when no results exist, so callers may receive an empty list.
		ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();

		// Any exception, such as a missing results map, stops the loop. Rows built before it are
		// kept; null values are skipped.
		try {
			//as the results are generic, we have to create a row for each result
			//entry
			for (Map.Entry<String, Object> resultsEntry : tr.results.entrySet()) {
				if (resultsEntry.getValue() == null) continue;
				ContentValues cv = new ContentValues();
				cv.put(COL_RESULT_NAME, resultsEntry.getKey());
				// The value is stored as text next to its simple class name, mirroring
				// obtainValueTypeToPutInDb. For example, Double 12.5 is stored as "12.5" with type
				// "Double".
				cv.put(COL_RESULT_VALUE, resultsEntry.getValue().toString());
				cv.put(COL_RESULT_VALUE_TYPE, resultsEntry.getValue().getClass().getSimpleName());
				cv.put(COL_PARENT_ID, testResultDbId);
				cvList.add(cv);
			}
		} catch (Exception e) {
			/*this exception is thrown in case no results exist*/
		}
		return cvList;
	}
	
	/**
	 * The name of the java class (short one) e.g. String
	 * @param value
	 * @return
	 */
	public static String obtainValueTypeToPutInDb(Object value){
		// The package is dropped, so java.lang.Double becomes "Double". obtainValueTypeFromDb
		// relies on the java.lang fallback to read it back.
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
			// A simple name like "Double" fails here and is then resolved as java.lang.Double.
			// Types from other packages cannot be rebuilt.
			clazz = Class.forName(dbValueType);
		} catch (ClassNotFoundException e) {
			//try to search in java.lang
			clazz = Class.forName("java.lang."+dbValueType);
		}
		
		// Requires a public single-String constructor. Parse errors from that constructor surface
		// as InvocationTargetException.
		Constructor ctor = clazz.getConstructor(String.class);
		return ctor.newInstance(dbValue);
	}
}
