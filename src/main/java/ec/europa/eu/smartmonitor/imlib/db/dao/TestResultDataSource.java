package ec.europa.eu.smartmonitor.imlib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.imlib.db.MeasurementsSqlHelper;
import ec.europa.eu.smartmonitor.imlib.db.tables.EnvironmentVariablesTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.ITable;
import ec.europa.eu.smartmonitor.imlib.db.tables.LocationTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.ResultTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.TestResultTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.TestSuiteTable;
import ec.europa.eu.smartmonitor.imlib.environment.collectors.EnvironmentVariable;
import ec.europa.eu.smartmonitor.imlib.results.TestResult;
import ec.europa.eu.smartmonitor.imlib.tests.TestSuite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles the CRUD operations on the DB that relate
 * to TestSuite/TestResults.
 *
 */
public class TestResultDataSource {
	private static final String LOG_TAG = "TestResultDataSource";
	private MeasurementsSqlHelper dbHelper;

	public TestResultDataSource(MeasurementsSqlHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

    /**
     * This method insert a new test suite along with its collected results.
     * @param ts the test suite of which the record need to be inserted into the database.
     * @return the ID of the new inserted test suite, or -1 if something went wrong.
     */
    public long insertNewTestSuite(TestSuite ts) {
        // Java monitors are reentrant, so the nested insertNewTestResult calls can take this same
        // lock again on this thread without deadlocking. The lock is per instance, so two data
        // sources sharing one helper do not exclude each other.
        synchronized (this) {
            long insertId;
            // Open the database if not open.
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                //Ensure we write sync on the DB.
                db.beginTransactionNonExclusive();
                ContentValues testSuiteCV = TestSuiteTable.prepareContent(ts);
                // insertOrThrow raises SQLException on failure and never returns -1. The catch
                // below therefore turns any failure into a -1 return.
                insertId = db.insertOrThrow("test_suites", null, testSuiteCV);
                // If inserted test result then also insert all the collected results.
                if (insertId >= 0) {
                    Collection<TestResult> trCol = ts.collectedResults.values();
                    for (TestResult tr : trCol) {
                        // Insert the test results for the test suite. A failed one has marked the
                        // whole transaction failed, so the suite is rolled back and -1 returned.
                        if (insertNewTestResult(db, tr, insertId) < 0)
                            return -1;
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLException sqle) {
                SmartDebugUtils.logError(LOG_TAG, "SQL Error inserting new test suite: " + sqle.getMessage(), sqle);
                return -1;
            } catch (Exception e) {
                SmartDebugUtils.logError(LOG_TAG, "Generic Error inserting new test suite: " + e.getMessage(), e);
                return -1;
            } finally {
                // db is still null if getWritableDatabase threw. No transaction was begun in that
                // case, so there is nothing to end or close.
                if (db != null) {
                    // This commits only if setTransactionSuccessful was reached and no nested
                    // transaction failed. Otherwise it rolls back every row written by this call.
                    db.endTransaction();
                    db.close();
                }
            }

            return insertId;
        }
    }

    /**
     * This method updates the state of a given test suite.
     * @param ts the test suite of which the state has only changed.
     * @return the number of updated rows or -1 on failure.
     */
    public long updateTestSuiteState(TestSuite ts) {
        synchronized (this) {
            long dbId;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            //Ensure we write sync on the DB.
            db.beginTransactionNonExclusive();
            try {
                // Prepare the values to insert and insert.
                ContentValues testSuiteCV = TestSuiteTable.prepareContentForState(ts);
                dbId = db.updateWithOnConflict(
                        "test_suites",
                        testSuiteCV,
                        TestSuiteTable.prepareWhereClauseToFind(ts),
                        null,
                        SQLiteDatabase.CONFLICT_ABORT);
                db.setTransactionSuccessful();
            } catch (SQLException sqle){
                SmartDebugUtils.logError(LOG_TAG, "SQL Error updating the suite state: " + sqle.getMessage(), sqle);
                return -1;
            } catch (Exception e) {
                SmartDebugUtils.logError(LOG_TAG, "Generic Error updating the suite state: " + e.getMessage(), e);
                return -1;
            } finally {
                db.endTransaction();
                db.close();
            }

            return dbId;
        }
    }

    /**
     * This methods prepares and executes the SQL required to insert records into the database
     * that relate to the test result. Thre will be inserted the test result record, env related
     * records, results and location.
     * @param db the database to operate onto.
     * @param testResult the test result to insert.
     * @param testSuiteDbId the DB id of the parent test suite.
     * @return the ID of the new inserted test result, or -1 on failure.
     */
    public long insertNewTestResult(SQLiteDatabase db, TestResult testResult, long testSuiteDbId) {
        long testResultDbId = -1;

        synchronized (this) {
            //Ensure we write sync on the DB.
            db.beginTransactionNonExclusive();

            try {
                // Prepare the values to insert and insert.
                ContentValues testResultCV = TestResultTable.prepareContent(testResult, testSuiteDbId);
                testResultDbId = db.insertOrThrow("test_results", null, testResultCV);

                // Child rows are only written once the parent row has an id, because every child
                // row stores it as parent_id.
                if (testResultDbId >= 0) {
                    // Insert the test environment for the test.
                    List<ContentValues> environmentCV = EnvironmentVariablesTable.prepareContent(testResult, testResultDbId);
                    for (ContentValues cv : environmentCV) {
                        db.insertOrThrow("environment", null, cv);
                    }

                    // Insert the test result records for the test.
                    List<ContentValues> resultsCV = ResultTable.prepareContent(testResult, testResultDbId);
                    for (ContentValues cv : resultsCV) {
                        db.insertOrThrow("results_pool", null, cv);
                    }

                    // Insert the location for the test result record.
                    if (null != testResult.location) {
                        ContentValues locationCV = LocationTable.prepareContent(testResult.location, testResultDbId);
                        db.insertOrThrow("locations", null, locationCV);
                    }
                    // This is reached only after every child insert succeeded. Any throw skips it,
                    // so endTransaction discards the test result together with its environment,
                    // results and location rows.
                    db.setTransactionSuccessful();
                }
            } catch (SQLException sqle) {
                SmartDebugUtils.logError(LOG_TAG, "SQL Error inserting new test result: " + sqle.getMessage(), sqle);
                return -1; //indicate failure.
            } catch (Exception ex) {
                SmartDebugUtils.logError(LOG_TAG, "Generic Error inserting new test result: " + ex.getMessage(), ex);
                return -1; //indicate failure.
            } finally {
                db.endTransaction();
            }
        }
        return testResultDbId;
    }

    /**
     * This method gets the test Suite ids for the ones with the state as received.
     * @param state the state for we want to fetch the test suites for.
     * @return with the ids, null if none were found with the specified state or on error.
     */
    public long[] getTestSuiteIdsWithState(ITable.RowState state) {
        synchronized (this) {
            try {
                // Form 'where' clause.
                String whereClause = "state = " + state;

                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                // Do the query itself.
                Cursor c = sqLiteDatabase.query(
                        "test_suites",
                        new String[]{"_id"},
                        whereClause,
                        null, null, null, null);
                try {
                    if (c.moveToFirst()) {
                        // Obtain the right indexes for the columns.
                        int idColIndex = c.getColumnIndexOrThrow("_id");

                        int index = 0;
                        // The array is sized from the full row count, and the loop below fills
                        // exactly that many slots.
                        long[] ids = new long[c.getCount()];
                        do {
                            ids[index++] = c.getLong(idColIndex);
                        } while (c.moveToNext());

                        return ids;
                    }
                } catch (Exception ex) {
                    SmartDebugUtils.logError(LOG_TAG, "Generic Error retreiving Test suites with state" + state.toString() + ": " + ex.getMessage(), ex);
                    return null;
                } finally {
                    c.close();
                }
            } finally {
                // The helper is closed on every path, including after the ids are returned. The
                // next call reopens it.
                dbHelper.close();
            }

            // Returned when no suite has this state. Callers get null, not an empty array.
            return null;
        }
    }

    /**
     * Obtains the number of test suites with the state received as parameter.
     * @param state the state for which we want to know how many test suites are colelcted.
     * @return 0 if could not obtain, or the no of elements with such state.
     */
    public long getTestSuiteCounter(ITable.RowState state) {
        synchronized (this) {
            try {
                String qry = "select count(*) from test_suites";
                // ALL needs no where clause.
                if (state != ITable.RowState.ALL) {
                    String whereClause = "state = " + state;
                    qry += " where " + whereClause;
                }

                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                // Do the query itself.
                Cursor c = sqLiteDatabase.rawQuery(qry, null);

                try {
                    if (c.moveToFirst()) {
                        // count(*) always yields one row, so this is the normal return.
                        return c.getLong(0);
                    }
                } catch (Exception ex) {
                    SmartDebugUtils.logError(LOG_TAG, "Generic Error retreiving Test suites with state" + state.toString() + ": " + ex.getMessage(), ex);
                } finally {
                    c.close();
                }
            } finally {
                dbHelper.close();
            }

            // Reached only after an error was logged. A failure therefore reads the same as a
            // count of zero.
            return 0;
        }
    }

    /**
     * Obtains the local DB ids of all the test suites, the most recent first.
     *
     * @return null if none exist or on error, otherwise the ids.
     */
    public long[] getTestSuiteIdsHistory() {
        synchronized (this) {
            // Do the query itself.
            try {
                SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
                Cursor c = sqLiteDatabase.query(
                        "test_suites",
                        new String[]{"_id"},
                        null,
                        null, null, null,
                        "start_date DESC");  //sort by most recent.

                // Collect the ids.
                try {
                    if (c.moveToFirst()) {
                        // Obtain the right indexes for the columns.
                        int idColIndex = c.getColumnIndexOrThrow("_id");

                        int index = 0;
                        long[] ids = new long[c.getCount()];
                        do {
                            ids[index++] = c.getLong(idColIndex);
                        } while (c.moveToNext());

                        return ids;
                    }
                } catch (Exception e) {
                    SmartDebugUtils.logError(LOG_TAG, "Error retreiving testsuite history: " + e.getMessage(), e);
                    return null;
                } finally {
                    c.close();
                }
            } finally {
                dbHelper.close();
            }
            return null;
        }
    }

    /**
     * Reads a test suite from the DB knowing its id.
     * @param id the ID of the test suite in the DB.
     * @return the deserialized object.
     */
	public TestSuite readTestSuite(long id) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				// Do the query itself.
				Cursor tsCursor = db.query(
						"test_suites",
						null, "_id=" + id,
						null, null, null, null);
				
				// Construct the Test Suite and collect the TestResults.
				try  {
					if (tsCursor.moveToFirst()) {
						// Obtain the right indexes for the columns.
						int indexColDateStart = tsCursor.getColumnIndexOrThrow("start_date");
                        int indexColDateEnd = tsCursor.getColumnIndexOrThrow("end_date");
                        int indexColScheduleType = tsCursor.getColumnIndexOrThrow("schedule_type");
                        int indexColState = tsCursor.getColumnIndexOrThrow("state");

						String testDateStartString = tsCursor.getString(indexColDateStart);
						// A null or unparsable date throws. The catch below then returns null for
						// the whole suite.
						Date testDateStart = MeasurementsSqlHelper.sqlDateFormat.parse(testDateStartString);
                        String testDateEndString = tsCursor.getString(indexColDateEnd);
                        Date testDateEnd = MeasurementsSqlHelper.sqlDateFormat.parse(testDateEndString);
                        TestSuite.ScheduleType scheduling = TestSuite.ScheduleType.fromString(tsCursor.getString(indexColScheduleType));
                        ITable.RowState state = ITable.RowState.fromInt(tsCursor.getInt(indexColState));
						// Create the test suite and add the results.
						TestSuite ts = new TestSuite(scheduling, testDateStart, testDateEnd);
                        ts.state = state;
                        // Fetch and add the test results for the test suite.
                        List<TestResult> testResults = readTestResults(db, "parent_id=" + id);
                        for (TestResult tr: testResults) {
                            // Results are keyed by name, so if two rows share a name the one read
                            // later replaces the earlier.
                            ts.collectedResults.put(tr.name, tr);
                        }
						return ts;
					}
				} catch (Exception e) {
					SmartDebugUtils.logError(LOG_TAG, "Error reading test suite: " + e.getMessage(), e);
					return null;
				} finally {
					tsCursor.close();	
				}
			} finally {
				// The query, all nested reads and the cursor close all complete before this runs.
				db.close();
			}
			return null;
		}
	}

    /**
     * Reads a test result by its id.
     * @param id the DB id of the test result we want to obtain.
     * @return the test result model.
     */
    public TestResult readTestResult(long id) {
        // The id must exist. With no matching row the list is empty and get(0) throws
        // IndexOutOfBoundsException.
        return readTestResults("_id=" + id).get(0);
    }

    /**
     * Reads and constructs the test results from the DB.
     * This methods opens and manages it's own db.
     * @param whereClause the criteria by which to fetch test's results.
     * @return the constructed results.
     */
    private List<TestResult> readTestResults(String whereClause) {
        // Closing the helper in finally is safe here because the two-argument overload finishes
        // with the database and closes its cursor before returning.
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            return readTestResults(db, whereClause);
        } finally {
            dbHelper.close();
        }
    }

	/**
	 * Reads and constructs the test results from the DB.
	 * @param whereClause the criteria by which to fetch test's results.
	 * @return the constructed results.
	 */
	private List<TestResult> readTestResults(SQLiteDatabase db, String whereClause) {
        ArrayList<TestResult> testResults = new ArrayList<TestResult>();
		// db is not closed here; whoever passed it in closes it.
		Cursor trCursor = db.query(
				"test_results",
				null, whereClause,
				null, null, null, null);
		
		try  {
			int indexColName = trCursor.getColumnIndexOrThrow("name");
			int indexColDateStart = trCursor.getColumnIndexOrThrow("start_date");
			int indexColDateEnd = trCursor.getColumnIndexOrThrow("end_date");
			int indexColSuccess = trCursor.getColumnIndexOrThrow("success");
			int indexColId = trCursor.getColumnIndexOrThrow("_id");
			
			// The cursor starts before the first row, so moveToNext visits every row including the
			// first. With no rows the list stays empty.
			while (trCursor.moveToNext()) {
				String testName = trCursor.getString(indexColName);
				String testDateStartString = trCursor.getString(indexColDateStart);
				Date testDateStart = MeasurementsSqlHelper.sqlDateFormat.parse(testDateStartString);
				String testDateEndString = trCursor.getString(indexColDateEnd);
				Date testDateEnd = MeasurementsSqlHelper.sqlDateFormat.parse(testDateEndString);
				// success is stored as an integer; any value above 0 counts as successful.
				boolean isSuccessful = trCursor.getInt(indexColSuccess)>0;
				long testResultDbId = trCursor.getLong(indexColId);
				
				TestResult tr = new TestResult(testName);
				// The child lookups all use the _id of the current row, matching the parent_id
				// written by insertNewTestResult.
				tr.location = fetchLocationForTestResult(db, testResultDbId);
				tr.timeTestBegan = testDateStart;
				tr.timeTestEnded = testDateEnd;
				tr.isSuccessful = isSuccessful;
				tr.environment = fetchEnvVariables(db, testResultDbId);
				tr.results = fetchResults(db, testResultDbId);
				
				testResults.add(tr);
			}
		} catch (Exception e) {
			SmartDebugUtils.logError(LOG_TAG, "Error reading test results with clause: " + whereClause + e.getMessage(), e);
			// An error partway through returns the results already read, not null. Callers cannot
			// tell a partial list from a complete one.
			return testResults;
		} finally {
			trCursor.close();
		}

		return testResults;
	}

	/**
	 * Obtains the location for the record with the id received as parameter.
	 * @param db database to do the query on.
	 * @param testResultDbId id of the test result for which to do the query.
	 * @return the location if any found, null otherwise.
	 */
	private Location fetchLocationForTestResult(SQLiteDatabase db, long testResultDbId) {
		Cursor c = db.query(
				"locations",
				null, "parent_id = " + testResultDbId,
				null, null, null, null);
		
		try  {
			// Only the first matching row is used. Any further locations stored for the same test
			// result are ignored.
			if (c.moveToFirst()) {
				int indexColLat = c.getColumnIndexOrThrow("lat");
				int indexColLon = c.getColumnIndexOrThrow("lon");
                int indexColAltitude = c.getColumnIndexOrThrow("altitude");
				int indexColAccuracy = c.getColumnIndexOrThrow("accuracy");
                int indexColProvider = c.getColumnIndexOrThrow("provider");

				double lat = c.getDouble(indexColLat);
				double lon = c.getDouble(indexColLon);
                double alt = c.getDouble(indexColAltitude);
  				float acc = c.getFloat(indexColAccuracy);
                String provider = c.getString(indexColProvider);

				// The provider string read from the row becomes the provider of the rebuilt
				// Location.
				Location location = new Location(provider);
                location.setLatitude(lat);
                location.setLongitude(lon);
                location.setAccuracy(acc);
                location.setAltitude(alt);

				return location;
			}
		} catch (Exception e) {
			SmartDebugUtils.logError(LOG_TAG, "Error reading location for test: " + testResultDbId + e.getMessage(), e);
		} finally {
			c.close();	
		}
		return null;
	}

    /**
     * Fetches the env variables stored on the environment table that have the parent_id=testResultDbId
     * @param db database to do the query on.
     * @param testResultDbId id of the test result for which to do the query.
     * @return the env variables, null if none were found or on error.
     */
	private List<EnvironmentVariable> fetchEnvVariables(SQLiteDatabase db, long testResultDbId) {
		Cursor c = db.query(
				"environment",
				null, "parent_id = " + testResultDbId,
				null, null, null, null);

        try  {
            if (c.moveToFirst()) {
                int indexColName = c.getColumnIndexOrThrow("name");
                int indexColValue = c.getColumnIndexOrThrow("value");
                int indexColValueType = c.getColumnIndexOrThrow("value_type");
                int indexColMeasurementDate = c.getColumnIndexOrThrow("date");

                ArrayList<EnvironmentVariable> envVariables = new ArrayList<EnvironmentVariable>(c.getCount());
                do {
                    // A row that fails to convert is skipped, and reading continues with the next
                    // row.
                    try {
                        String envName = c.getString(indexColName);
                        String envValueString = c.getString(indexColValue);
                        String envValueType = c.getString(indexColValueType);
                        Object envValue = EnvironmentVariablesTable.obtainValueTypeFromDb(envValueType, envValueString);
                        String envDateString = c.getString(indexColMeasurementDate);
                        long envDateMs = MeasurementsSqlHelper.sqlDateFormat.parse(envDateString).getTime();
                        envVariables.add(
                                new EnvironmentVariable(
                                        envName,
                                        envValue,
                                        envDateMs));

                    } catch (Exception ex) {
                        //TODO: handle catching an exception while fetching env variables.
                        ex.printStackTrace();
                    }
                } while (c.moveToNext());

                // Return null if none were found.
                if (envVariables.size() == 0) {
                    return null;
                }

                return envVariables;
            }
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading variables for test: " + testResultDbId + e.getMessage(), e);
        } finally {
            c.close();
        }
        return null;
	}

    /**
     * Fetches the result records stored on the results_pool table that have the parent_id=testResultDbId
     * @param db database to do the query on.
     * @param testResultDbId id of the test result for which to do the query.
     * @return the results by name, null if none were found or on error.
     */
    private Map<String, Object> fetchResults(SQLiteDatabase db, long testResultDbId) {
        Cursor c = db.query(
                "results_pool",
                null, "parent_id = " + testResultDbId,
                null,
                null, null, null);

        try  {
            if (c.moveToFirst()) {
                int indexColName = c.getColumnIndexOrThrow("name");
                int indexColValue = c.getColumnIndexOrThrow("value");
                int indexColValueType = c.getColumnIndexOrThrow("value_type");

                // The map is sized from the row count. A repeated name keeps only the value read
                // last.
                HashMap<String, Object> results = new HashMap<String, Object>(c.getCount());
                do {
                    try {
                        String resultName= c.getString(indexColName);
                        String resultValueString= c.getString(indexColValue);
                        String resultValueType = c.getString(indexColValueType);

                        Object envValue = ResultTable.obtainValueTypeFromDb(resultValueType, resultValueString);

                        // Rows that fail to convert are dropped without logging. If all of them
                        // fail, null is returned below.
                        results.put(resultName, envValue);
                    } catch (Exception ex) {
                        // Skip records that cannot be read.
                    }
                } while (c.moveToNext());

                // Return null if none were found.
                if (results.size() == 0) {
                    return null;
                }
                return results;
            }
        } catch (Exception e) {
            SmartDebugUtils.logError(LOG_TAG, "Error reading results for test: " + testResultDbId + e.getMessage(), e);
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * Updates the state of the test result record.
     * @param dbId the id of the test result record in the DB.
     * @param newState the new state of the test result.
     * @return true if any row was affected.
     */
    public boolean changeStateOfTestResult(long dbId, ITable.RowState newState) {
        // This method has no catch. An exception propagates to the caller after the finally ends
        // the transaction uncommitted.
        synchronized (this) {
            int rowsAffected = 0;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            //Ensure we write sync on the DB.
            db.beginTransactionNonExclusive();
            try {
                // Form the new cv.
                ContentValues cv = new ContentValues(1);
                // The state is stored through getIntValue, the same integer form used by
                // deleteAllTestSuitesWithState.
                cv.put("state", newState.getIntValue());
                // "Where" clause to search the record.
                String whereClause = "_id = " + dbId;
                // Update.
                rowsAffected = db.updateWithOnConflict(
                        "test_results",
                        cv,
                        whereClause,
                        null,
                        SQLiteDatabase.CONFLICT_ROLLBACK);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }

            // Returns false when no row has this id, because the update matched nothing.
            return rowsAffected > 0;
        }
    }


    /**
     * Deletes all the test suites from the db that have the state received as parameter.
     * @param state the state of the test suites that should be deleted.
     * @return the no of deleted elements.
     */
    public int deleteAllTestSuitesWithState(ITable.RowState state) {
        // Example: the where clause becomes "state = " followed by the integer from getIntValue,
        // not the enum name.
        String whereClause = "state = " + state.getIntValue();
        return deleteAllTestSuitesWithCondition(whereClause);
    }

    /**
     * Deletes all the test suites satisfying the provided where clause.
     * @param whereClause the clause that has to be matched by the test suite records
     *                    that get deleted.
     * @return the no of elements deleted.
     */
    public int deleteAllTestSuitesWithCondition(String whereClause) {
        // This method does not synchronize on this and does not close the database, unlike the
        // other methods of this class.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Delete the test suites themselves.
        int deletedTestSuites = db.delete(
                "test_suites",
                whereClause,
                null);

        return deletedTestSuites;
    }
}
