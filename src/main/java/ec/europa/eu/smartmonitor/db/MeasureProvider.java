/*
 * Exposes the measurement SQLite database (sessions, signal sources, measures, sensors and sensor
 * measures) through Android's ContentProvider interface, turning each content URI into a table
 * query, a raw SQL join or count, or a write. The static UriMatcher turns each URI into an integer
 * code. That code picks the table and any row filter read from the URI path, and the work then
 * runs on a database obtained from the MeasureSQLiteHelper. Each read or write against the
 * database in query, insert, update and delete runs while holding the databaseAccess lock, and the
 * writable handle is kept in a field and reused. Returned cursors are registered for change
 * notification on their URI, and writes call notifyChange; failures are logged and turned into
 * null or zero instead of being thrown to the caller.
 */
package ec.europa.eu.smartmonitor.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import ec.europa.eu.smartmonitor.common.helpers.ConfigurationHelper;
import ec.europa.eu.smartmonitor.common.utils.FileUtils;
import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData.MeasuresTableMetaData;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData.SensMeasuresTableMetaData;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData.SensorsTableMetaData;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData.SessionTableMetaData;
import ec.europa.eu.smartmonitor.db.metadata.DBMeasureMetaData.SourcesTableMetaData;

import java.util.Arrays;
import java.util.HashSet;

/**
 * One instance serves every URI under AUTHORITY; its helper and its cached writable handle are
 * replaced only through loadDatabase or a reopen in getWritableDatabase.
 */
public class MeasureProvider extends ContentProvider {

	// Used for debugging and logging
	private String LOG_TAG = "MeasureProvider";
	/**
	 * Opens the database files; it is built in onCreate and replaced by loadDatabase when a RELOAD
	 * update arrives, so no code should keep its own reference to it across calls.
	 */
	private MeasureSQLiteHelper actualDatabase;
	/**
	 * Maps URI paths to the integer codes below; it is filled once in the static block and only
	 * read afterwards.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Lock object for the database calls made by query, insert, update and delete, so those calls,
	 * including the lock wait inside getWritableDatabase, run one thread at a time.
	 */
	private final Object databaseAccess = new Object();

	/**
	 * Writable handle cached by getWritableDatabase and reused until it is found closed, for
	 * example after loadDatabase has closed the old helper, which closes the handle it gave out.
	 */
	private SQLiteDatabase sqLiteDatabase = null;

	// URIs and Helper constants
	// -----------------------------------------------------

	private static final String AUTHORITY = "ec.europa.eu.smartmonitor.db.MeasureProvider";

	// Used for the UriMatcher
	private static final int SESSION = 10;
	/**
	 * Codes only need to be distinct; they are grouped by tens per table, with the single-row form
	 * one above the collection form (SESSION 10, SESSION_ID 11).
	 */
	private static final int SESSION_ID = 11;
	private static final int SESSION_LAST_ID = 12;
	private static final int SOURCE = 20;
	private static final int SOURCE_ID = 21;
	private static final int MEASURE = 30;
	private static final int MEASURE_ID = 31;
	private static final int SOURCE_BY_SESSION = 24;
	private static final int WIFI_SOURCE_BY_SESSION = 25;
	private static final int TELE_SOURCE_BY_SESSION = 26;
	private static final int SOURCE_LAST_MEASURED = 27;
	private static final int SOURCE_OPTIMIZED = 28;
	private static final int MEASURE_BY_SOURCE = 34;
	private static final int MEASURES_COUNT = 35;
	private static final int LOCAL_CELL_MEASURES_COUNT = 36;
	private static final int LOCAL_CELL_TOSEND_MEASURES_COUNT = 37;
	private static final int LOCAL_WIFI_MEASURES_COUNT = 38;
	private static final int LOCAL_WIFI_TOSEND_MEASURES_COUNT = 39;
	private static final int SESSIONS_TOSEND_COUNT = 40;
	private static final int SOURCES_TOSEND_COUNT = 41;
	private static final int MEASURES_TOSEND_COUNT = 42;
	/**
	 * RELOAD is acted on only in update, and RESET only in delete.
	 */
	private static final int RELOAD = 998;
	private static final int RESET = 999;

	// Sensors part -----------------------------------------------------------------------------------------
	private static final int SENSOR = 50;
	/**
	 * Sensor codes follow the same grouping in the fifties.
	 */
	private static final int SENSOR_ID = 51;
	private static final int SENSOR_TYPE_ID = 52;
	private static final int SENSOR_TOSEND_COUNT = 53;
	private static final int SENSOR_TOSEND = 54;
	private static final int SENSOR_MEASURE = 55;
	private static final int SENSOR_MEASURE_BY_SENSOR = 56;
	private static final int SENSOR_MEASURE_BY_SENSOR_COUNT = 57;
	private static final int SENSOR_MEASURE_TOSEND_COUNT = 58;
	private static final int SENSOR_MEASURE_TOSEND = 59;

	static {
		// In each pattern # matches a run of digits, so literal segments after 'sessions/' such as
		// 'lastid' or 'sessionsstosendcount' do not collide with 'sessions/#': 'sessions/lastid'
		// gives SESSION_LAST_ID while 'sessions/12' gives SESSION_ID. Any path not listed here
		// yields NO_MATCH.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "reloadDB", RELOAD);
		uriMatcher.addURI(AUTHORITY, "sessions", SESSION);
		uriMatcher.addURI(AUTHORITY, "sessions/#", SESSION_ID);
		uriMatcher.addURI(AUTHORITY, "signalsources", SOURCE);
		uriMatcher.addURI(AUTHORITY, "signalsources/#", SOURCE_ID);
		uriMatcher.addURI(AUTHORITY, "measures", MEASURE);
		uriMatcher.addURI(AUTHORITY, "measures/#", MEASURE_ID);
		// Used to select only the signal sources for a session
		uriMatcher.addURI(AUTHORITY, "sessions/#/signalsources", SOURCE_BY_SESSION);
		// Used to get last measured signal sources after a date and session
		uriMatcher.addURI(AUTHORITY, "sessions/#/signalsources/lastmeasured/#", SOURCE_LAST_MEASURED);
		// Get non optimized signal sources
		uriMatcher.addURI(AUTHORITY, "signalsources/sourcesoptimized", SOURCE_OPTIMIZED);
		// Get the measures of a signal source
		uriMatcher.addURI(AUTHORITY, "sessions/#/measures", MEASURE_BY_SOURCE);
		// Uri for getting all WiFi sources of a session
		uriMatcher.addURI(AUTHORITY, "sessions/#/wifisources", WIFI_SOURCE_BY_SESSION);
		// Uri for getting all Telephony sources of a session
		uriMatcher.addURI(AUTHORITY, "sessions/#/telesources", TELE_SOURCE_BY_SESSION);
		// Uri for getting the measures count for Telephony source
		uriMatcher.addURI(AUTHORITY, "sessions/#/celllocalcount", LOCAL_CELL_MEASURES_COUNT);
		// Uri for getting the measures count for Telephony source
		uriMatcher.addURI(AUTHORITY, "sessions/#/celllocalcounttosend", LOCAL_CELL_TOSEND_MEASURES_COUNT);
		// Uri for getting the measures count for WiFi source
		uriMatcher.addURI(AUTHORITY, "sessions/#/wifilocalcount", LOCAL_WIFI_MEASURES_COUNT);
		// Uri for getting the measures count for WiFi source
		uriMatcher.addURI(AUTHORITY, "sessions/#/wifilocalcounttosend", LOCAL_WIFI_TOSEND_MEASURES_COUNT);
		// Uri for getting the measures count of a session
		uriMatcher.addURI(AUTHORITY, "sessions/#/measurescount", MEASURES_COUNT);
		// Uri for getting the count of sessions to send
		uriMatcher.addURI(AUTHORITY, "sessions/sessionsstosendcount", SESSIONS_TOSEND_COUNT);
		// Uri for getting the count of signal sources to send
		uriMatcher.addURI(AUTHORITY, "signalsources/sourcestosendcount", SOURCES_TOSEND_COUNT);
		// Uri for getting the count of measures to send
		uriMatcher.addURI(AUTHORITY, "measures/measurestosendcount", MEASURES_TOSEND_COUNT);
		// Uri for returning only the last created id for session
		uriMatcher.addURI(AUTHORITY, "sessions/lastid", SESSION_LAST_ID);
		// ------------------------------------------------------------------------------------------------------
		// Now sensors part -------------------------------------------------------------------------------------
		// ------------------------------------------------------------------------------------------------------
		uriMatcher.addURI(AUTHORITY, "sensors", SENSOR);
		// For 'sensors/4', getPathSegments() is [sensors, 4], so get(1) later reads 4; the number
		// sits at index 1 in every 'name/#/...' pattern.
		uriMatcher.addURI(AUTHORITY, "sensors/#", SENSOR_ID);
		uriMatcher.addURI(AUTHORITY, "sensorsbytype/#", SENSOR_TYPE_ID);
		// In query this code counts the rows of sensors whose bIsSensorSended is 0.
		uriMatcher.addURI(AUTHORITY, "sensorsmeasurestosendcount", SENSOR_TOSEND_COUNT);
		uriMatcher.addURI(AUTHORITY, "sensorstosend", SENSOR_TOSEND);
		uriMatcher.addURI(AUTHORITY, "sensmeasures", SENSOR_MEASURE);
		uriMatcher.addURI(AUTHORITY, "sensors/#/sensmeasures", SENSOR_MEASURE_BY_SENSOR);
		uriMatcher.addURI(AUTHORITY, "sensors/#/sensmeasurescount", SENSOR_MEASURE_BY_SENSOR_COUNT);
		uriMatcher.addURI(AUTHORITY, "sensmeasures/measurestosendcount", SENSOR_MEASURE_TOSEND_COUNT);
		uriMatcher.addURI(AUTHORITY, "sensmeasures/tosend", SENSOR_MEASURE_TOSEND);
	}

	/**
	 * Runs when the provider is created. On the first start it relocates the two database files
	 * and records that, so later starts skip the move. The helper is built only after the move, so
	 * it opens the files at their new location.
	 */
	@Override
	public boolean onCreate() {
		// We check if the databases have been moved; only the first start moves them
		if (!ConfigurationHelper.areDbsAlreadyMoved(getContext())) {
			// We update the location of the databases
			FileUtils.updateDBLocation(getContext(), "srm-smartmeasures.db");
			FileUtils.updateDBLocation(getContext(), "net-measurements.db");
			ConfigurationHelper.setDbsAsAlreadyMoved(getContext());
		}
		loadDatabase();
		return false;
	}

	/**
	 * Closes any current helper before building a new one, so a RELOAD update makes later calls
	 * use a freshly opened database; the helper also gets the test-mode flag from
	 * ConfigurationHelper. If closing throws, the error is printed and the reference is simply
	 * overwritten.
	 */
	private void loadDatabase() {
		if (actualDatabase != null) {
			try {
				actualDatabase.close();
				actualDatabase = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		actualDatabase = new MeasureSQLiteHelper(getContext(), ConfigurationHelper.isApplicationRunningInTest(getContext()));
	}

	// Joins a new condition to an existing selection with AND
	private String addSelection(String seleccionbase, String newselection) {
		// A null or empty base returns newselection alone; otherwise the base is put in parentheses
		// and joined with AND, e.g. "a = 0 OR b = 0" plus "_id=5" gives "(a = 0 OR b = 0) AND _id=5".
		if (!TextUtils.isEmpty(seleccionbase))
			seleccionbase = "(" + seleccionbase + ") AND ";
		if (!TextUtils.isEmpty(seleccionbase))
			seleccionbase += newselection;
		else
			seleccionbase = newselection;
		return seleccionbase;
	}

	@Override
	public String getType(Uri uri) {
		// Only the collection and single-row URIs of the five tables get a MIME type. The count,
		// raw-query, lastid and sensor-type codes match a pattern but fall to default, which logs
		// 'Unknown URI' and returns null, just as for a path that matched nothing.
		String mimeType = null;
		switch (uriMatcher.match(uri)) {
			case SESSION: {
				mimeType = "vnd.android.cursor.dir/vnd.tempestmon.session";
				break;
			}
			case SESSION_ID: {
				mimeType = "vnd.android.cursor.item/vnd.tempestmon.sessions";
				break;
			}
			case SOURCE:
			case SOURCE_BY_SESSION:
			case WIFI_SOURCE_BY_SESSION:
			case TELE_SOURCE_BY_SESSION: {
				mimeType = "vnd.android.cursor.dir/vnd.tempestmon.signalsource";
				break;
			}
			case SOURCE_ID: {
				mimeType = "vnd.android.cursor.item/vnd.tempestmon.signalsource";
				break;
			}
			case MEASURE:
			case MEASURE_BY_SOURCE: {
				mimeType = "vnd.android.cursor.dir/vnd.tempestmon.measure";
				break;
			}
			case MEASURE_ID: {
				mimeType = "vnd.android.cursor.item/vnd.tempestmon.measure";
				break;
			}
			// Here the SENSOR specific part
			case SENSOR:
			case SENSOR_TOSEND: {
				mimeType = "vnd.android.cursor.dir/vnd.tempestmon.sensors";
				break;
			}
			case SENSOR_ID: {
				mimeType = "vnd.android.cursor.item/vnd.tempestmon.sensors";
				break;
			}
			case SENSOR_MEASURE:
			case SENSOR_MEASURE_TOSEND:
			case SENSOR_MEASURE_BY_SENSOR: {
				mimeType = "vnd.android.cursor.dir/vnd.tempestmon.sensmeasures";
				break;
			}
			default: {
				SmartDebugUtils.logError(LOG_TAG, "Unknown URI " + uri, null);
				break;
			}
		}
		return mimeType;
	}

	/**
	 * Works in up to three passes over the match code. The first picks the table and projection
	 * map after checking the requested columns. The second adds row filters and a default order
	 * for sessions, sources and measures. The third either runs a raw SQL statement and returns
	 * its cursor at once, or adds the sensor filters; every case that does not return there goes
	 * on to the final builder query.
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			// Starts as the caller's order; the cases below replace it with '_id DESC' only when
			// the caller gave none, so the newest rows come first.
			String defaultOrder = sortOrder;
			// Create a new query builder
			SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
			// Detect the uri pattern
			int matchCode = uriMatcher.match(url);
			// Set the table and the projection map for the matched uri
			switch (matchCode) {
				case SESSION:
				case SESSION_ID: {
					// checkColumns accepts a null projection; a projection naming a column missing
					// from COLUMNS ends the query with null before any table is read. The
					// projection map then lets SQLiteQueryBuilder translate the requested names
					// through it.
					if (checkColumns(projection, SessionTableMetaData.COLUMNS)) {
						querybuilder.setTables("sessions");
						querybuilder.setProjectionMap(SessionTableMetaData.getProjectionMap());
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Error in columns querying session id!" + url, null);
						return null;
					}
					break;
				}
				case SOURCE:
				case SOURCE_ID:
				case SOURCE_BY_SESSION:
				case WIFI_SOURCE_BY_SESSION:
				case TELE_SOURCE_BY_SESSION: {
					if (checkColumns(projection, SourcesTableMetaData.COLUMNS)) {
						querybuilder.setTables("signalsources");
						querybuilder.setProjectionMap(SourcesTableMetaData.getProjectionMap());
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Error in columns searching Telephony source", null);
						return null;
					}
					break;
				}
				case MEASURE:
				case MEASURE_ID:
				case MEASURE_BY_SOURCE: {
					if (checkColumns(projection, MeasuresTableMetaData.COLUMNS)) {
						querybuilder.setTables("measures");
						querybuilder.setProjectionMap(MeasuresTableMetaData.getProjectionMap());
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Error in columns searching Telephony source", null);
						return null;
					}
					break;
				}
				case SENSOR:
				case SENSOR_ID:
				case SENSOR_TYPE_ID:
				case SENSOR_TOSEND: {
					if (checkColumns(projection, SensorsTableMetaData.COLUMNS)) {
						querybuilder.setTables("sensors");
						querybuilder.setProjectionMap(SensorsTableMetaData.getProjectionMap());
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Error in columns searching for 'Sensors'", null);
						return null;
					}
					break;
				}
				case SENSOR_MEASURE:
				case SENSOR_MEASURE_TOSEND:
				case SENSOR_MEASURE_BY_SENSOR:
				case SENSOR_MEASURE_BY_SENSOR_COUNT: {
					if (checkColumns(projection, SensMeasuresTableMetaData.COLUMNS)) {
						querybuilder.setTables("sensmeasures");
						querybuilder.setProjectionMap(SensMeasuresTableMetaData.getProjectionMap());
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Error in columns searching for 'Sensor Measures'", null);
						return null;
					}
					break;
				}
				// Raw-SQL codes leave the builder without a table, which is harmless for them
				// because each returns in the third switch before the builder query runs.
				default: {
					break;
				}
			}
			switch (matchCode) {
				case SESSION: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					break;
				}
				case SESSION_ID: {
					// SQLiteQueryBuilder keeps the appended text and ANDs it with the caller's
					// selection, so 'sessions/7' with selection 'isSessionSended = 0' returns
					// session 7 only if that row also matches.
					querybuilder.appendWhere("_id=" + url.getPathSegments().get(1));
					break;
				}
				case SOURCE: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					break;
				}
				case SOURCE_ID: {
					querybuilder.appendWhere("_id=" + url.getPathSegments().get(1));
					break;
				}
				case MEASURE: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					break;
				}
				case MEASURE_ID: {
					querybuilder.appendWhere("_id=" + url.getPathSegments().get(1));
					break;
				}
				case MEASURE_BY_SOURCE: {
					// Filters on hSourceId using the number in 'sessions/#/measures', so
					// 'sessions/9/measures' returns the measures whose hSourceId is 9.
					querybuilder.appendWhere("hSourceId=" + url.getPathSegments().get(1));
					break;
				}
				case SOURCE_BY_SESSION: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					querybuilder.appendWhere("hSessionId=" + url.getPathSegments().get(1));
					break;
				}
				case WIFI_SOURCE_BY_SESSION: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					// For 'sessions/7/wifisources' the filter becomes hSessionId=7 AND sType =
					// 'WIFI', which is then combined with any caller selection.
					querybuilder.appendWhere("hSessionId=" + url.getPathSegments().get(1) + " AND sType = 'WIFI' ");
					break;
				}
				case TELE_SOURCE_BY_SESSION: {
					if (TextUtils.isEmpty(sortOrder)) {
						defaultOrder = "_id DESC";
					}
					querybuilder.appendWhere("hSessionId=" + url.getPathSegments().get(1) + " AND sType = 'TEL' ");
					break;
				}
			}
			// Raw queries and the sensor specific part
			switch (matchCode) {
				// Returns here with a rawQuery cursor, so projection, selection, selectionArgs and
				// sortOrder are not applied. For 'sessions/3/signalsources/lastmeasured/5000' the
				// segments are [sessions, 3, signalsources, lastmeasured, 5000], giving
				// nMeasureTime >= 5000 and hSessionId = 3. Distinct keeps each source once even
				// when several of its measures qualify.
				case SOURCE_LAST_MEASURED: {
					// Each raw case runs under the same lock as the builder query; if the
					// statement fails, the error is logged and null is returned.
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to pick the last measured sources for a session
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select distinct signalSources.* from signalSources inner join measures on signalsources._id = measures.hSourceId where nMeasureTime  >= "
                                    + url.getPathSegments().get(4) + " and hSessionId = " + url.getPathSegments().get(1);
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							// Registers the cursor on the request URI so that notifyChange calls
							// for that URI reach its observers.
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// A source qualifies when the source itself or at least one of its measures is
				// still marked 0 in bIsMeasuresSended; because of the inner join, sources without
				// any measure never appear.
				case	SOURCE_OPTIMIZED: {
					synchronized (databaseAccess) {
						Cursor c =null;
                        try {
							// Query to pick the sources that have unsent data
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select distinct signalsources.* from signalsources inner join measures on signalsources._id = measures.hSourceId"
                                    + " where signalsources.bIsMeasuresSended = 0 or measures.bisMeasuresSended = 0";
                            c  = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// Count cursors hold a single row whose only column is the count, so a caller
				// reads it as column 0 after moving to the first row.
				case LOCAL_CELL_MEASURES_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the Telephony measures
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select count(*) from measures " + " inner join signalsources on " + "measures.hsourceId = signalsources._id where measures.sType = 'TEL'";
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// The same join as the total Telephony count, restricted to measures whose
				// bIsMeasuresSended is still 0.
				case LOCAL_CELL_TOSEND_MEASURES_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the Telephony measures to send
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select count(*) from measures" + " inner join signalsources on " + "measures.hsourceId = signalsources._id where measures.sType = 'TEL' and measures.bIsMeasuresSended = 0";
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				case LOCAL_WIFI_MEASURES_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the WiFi measures
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select count(*) from measures inner join signalsources on measures.hsourceId = "
                                    + "signalsources._id where measures.sType = 'WIFI'";
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				case LOCAL_WIFI_TOSEND_MEASURES_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the WiFi measures to send
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select count(*) from measures inner join signalsources " + " on measures.hsourceId = signalsources._id where " + "measures.sType = 'WIFI' and "
                                    + "measures.bIsMeasuresSended = 0";
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// Single-table counts without a join; these paths carry no number to read.
				case SESSIONS_TOSEND_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the sessions to send
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            c = sqlitedb.rawQuery("select count(*) from sessions where isSessionSended = 0", null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider (MEASURES_TOSEND_COUNT): " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				case SOURCES_TOSEND_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the signal sources to send
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            c = sqlitedb.rawQuery("select count(*) from signalsources where bIsMeasuresSended = 0", null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider (MEASURES_TOSEND_COUNT): " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				case MEASURES_TOSEND_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the measures to send
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            c = sqlitedb.rawQuery("select count(*) from measures where bIsMeasuresSended = 0", null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider (MEASURES_TOSEND_COUNT): " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// The session is reached through the source: measures are joined to their signal
				// source and filtered on the source's hSessionId, so 'sessions/5/measurescount'
				// counts every measure of every source recorded in session 5.
				case	MEASURES_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to count the measures of a session
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select count(*) from measures inner join signalsources on measures.hsourceId = signalsources._id"
                                    + " where signalsources.hSessionId = " + url.getPathSegments().get(1);
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// Yields one row with a column named lastId; on an empty sessions table max()
				// still gives one row, holding null.
				case SESSION_LAST_ID: {
					synchronized (databaseAccess) {
						Cursor c = null;
                        try {
							// Query to pick the last session id
                            SQLiteDatabase sqlitedb = getReadableDatabase();
                            String query = "select max(_ID) as lastId from sessions";
                            c = sqlitedb.rawQuery(query, null);
                        } catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// Sensor counts follow the same pattern as the measurement counts above.
				case SENSOR_TOSEND_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
						try {
							// Query to count the sensors to send
							SQLiteDatabase sqlitedb = getReadableDatabase();
							String query = "select count(*) from sensors where bIsSensorSended = 0";
							c = sqlitedb.rawQuery(query, null);
						} catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider during Measure by sensor count: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				// 'sensors/4/sensmeasurescount' counts the sensmeasures rows whose hsensorid is 4.
				// The column check this code passed in the first switch has no effect on the raw
				// query.
				case SENSOR_MEASURE_BY_SENSOR_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
						try {
							// Query to count the measures of a sensor
							SQLiteDatabase sqlitedb = getReadableDatabase();
							String query = "select count(*) from sensmeasures where " + "hsensorid = " + url.getPathSegments().get(1);
							c = sqlitedb.rawQuery(query, null);
						} catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider during Measure by sensor count: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}
				case SENSOR_MEASURE_TOSEND_COUNT: {
					synchronized (databaseAccess) {
						Cursor c = null;
						try {
							// Query to count the sensor measures to send
							SQLiteDatabase sqlitedb = getReadableDatabase();
							String query = "select count(*) from sensmeasures where bIsMeasuresSended = 0";
							c = sqlitedb.rawQuery(query, null);
						} catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider during Measure by sensor count: " + url + ". Error:" + ex.getMessage(), ex);
						}
						if (c != null) {
							c.setNotificationUri(getContext().getContentResolver(), url);
						}
						return c;
					}
				}

			// Now sensors part
			case	SENSOR: {
				// The sensor cases sit in the third switch but only set a filter or an order and
				// break, so they go on to the builder query just like the cases of the second
				// switch.
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = "_id DESC";
				}
				break;
			}
			case	SENSOR_MEASURE: {
				if (TextUtils.isEmpty(sortOrder)) {
					defaultOrder = "_id DESC";
				}
				break;
			}
			case	SENSOR_ID: {
				querybuilder.appendWhere("_id=" + url.getPathSegments().get(1));
				break;
			}
			case	SENSOR_TYPE_ID: {
				// Filters on nType, so 'sensorsbytype/2' returns every sensor whose type is 2
				// rather than a single row.
				querybuilder.appendWhere("nType=" + url.getPathSegments().get(1));
				break;
			}
			case	SENSOR_TOSEND: {
				// Fixed filters: these URIs carry no number and list only the rows still marked 0.
				querybuilder.appendWhere("bIsSensorSended= 0");
				break;
			}
			case	SENSOR_MEASURE_BY_SENSOR:{
				querybuilder.appendWhere("hSensorId=" + url.getPathSegments().get(1));
				break;
			}
			case	SENSOR_MEASURE_TOSEND:{
				querybuilder.appendWhere("bIsMeasuresSended= 0");
				break;
			}
		}

			// Now let's execute the query
			synchronized (databaseAccess) {
				// Serves every case not returned above; the appended WHERE, the caller's selection
				// and arguments, and defaultOrder form one SELECT with no GROUP BY or HAVING.
				Cursor c = null;
                try {
					SQLiteDatabase sqlitedb = getReadableDatabase();
					c = querybuilder.query(sqlitedb, projection, selection, selectionArgs, null, null, defaultOrder);
                } catch (Exception ex) {
					SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
				}
				if (c != null) {
					c.setNotificationUri(getContext().getContentResolver(), url);
				}
				return c;
			}
		} catch (Exception ex) {
			// Catches anything thrown outside the inner try blocks and returns null instead.
			SmartDebugUtils.logError(LOG_TAG, "Error in provider: " + url + ". Error:" + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Resolves the table and, for single-row URIs, ANDs '_id=<n>' onto the caller's where through
	 * addSelection, then deletes under the lock and notifies observers of the URI. For
	 * 'measures/12' with where 'hSourceId=3' the clause becomes '(hSourceId=3) AND _id=12'. A
	 * collection URI with a null where deletes every row of its table.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		try {
			// Control variables
			int delCount = 0;
			String worktable = "";
			switch (uriMatcher.match(url)) {
				case SESSION: {
					worktable = "sessions";
					break;
				}
				case SESSION_ID: {
					worktable = "sessions";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SOURCE: {
					worktable = "signalsources";
					break;
				}
				case SOURCE_ID: {
					worktable = "signalsources";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case MEASURE: {
					worktable = "measures";
					break;
				}
				case MEASURE_ID: {
					worktable = "measures";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SENSOR: {
					worktable = "sensors";
					break;
				}
				case SENSOR_ID: {
					worktable = "sensors";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SENSOR_MEASURE: {
					worktable = "sensmeasures";
					break;
				}
				// Recreates the database through the helper instead of deleting rows, and returns
				// 0 without notifying observers.
				case RESET: {
					SmartDebugUtils.printMessage(getContext(), "RESETTING DB!");
					SQLiteDatabase resetdb;
					synchronized (databaseAccess) {
						try {
							resetdb = getWritableDatabase();
							actualDatabase.recreateDB(resetdb);
						} catch (Exception ex) {
							SmartDebugUtils.logError(LOG_TAG, "Error in provider (delete): " + url + ". Error:" + ex.getMessage(), ex);
						}
						return delCount;
					}
				}
				// An unmatched URI leaves worktable empty; any exception from the delete call
				// below is logged and delCount stays 0.
				default: {
					SmartDebugUtils.logError(LOG_TAG, "Unknown URI " + url, null);
					break;
				}
			}
			synchronized (databaseAccess) {
				try {
					SQLiteDatabase sqlitedb = getWritableDatabase();
					delCount = sqlitedb.delete(worktable, where, whereArgs);
				} catch (Exception ex) {
					SmartDebugUtils.logError(LOG_TAG, "Error in provider (delete): " + url + ". Error:" + ex.getMessage(), ex);
				}
			}
			// Sent whether or not any row was deleted.
			getContext().getContentResolver().notifyChange(url, null);
			return delCount;
		} catch (Exception ex) {
			SmartDebugUtils.logError(LOG_TAG, "Error in provider (delete): " + url + ". Error:" + ex.getMessage(), ex);
		}
		return 0;
	}

	/**
	 * Only the five collection URIs are handled. Each one fills in its time column with the
	 * current time when the caller left it out, and names the content URI used to build the
	 * returned row URI.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialvalues) {
		try {
			Uri nuri = null;
			// Copy the values so that defaults can be added
			ContentValues values;
			if (initialvalues != null) {
				// Copied so the default time can be added without changing the caller's object; a
				// null argument becomes an empty set of values.
				values = new ContentValues(initialvalues);
			} else {
				values = new ContentValues();
			}
			// One timestamp for the whole call, in milliseconds since the epoch.
			Long now = Long.valueOf(System.currentTimeMillis());
			String worktable = "";
			Uri contenturi = null;
			switch (uriMatcher.match(url)) {
				case SESSION: {
					if (values.containsKey("nSessionStart") == false) {
						values.put("nSessionStart", now);
					}
					worktable = "sessions";
					contenturi = SessionTableMetaData.CONTENT_URI;
					break;
				}
				case SOURCE: {
					if (values.containsKey("nTimeFound") == false) {
						values.put("nTimeFound", now);
					}
					worktable = "signalsources";
					contenturi = SourcesTableMetaData.CONTENT_URI;
					break;
				}
				case MEASURE: {
					if (values.containsKey("nMeasureTime") == false) {
						values.put("nMeasureTime", now);
					}
					worktable = "measures";
					contenturi = MeasuresTableMetaData.CONTENT_URI;
					break;
				}
				case SENSOR: {
					if (values.containsKey("nCreationTime") == false) {
						values.put("nCreationTime", now);
					}
					worktable = "sensors";
					contenturi = SensorsTableMetaData.CONTENT_URI;
					break;
				}
				case SENSOR_MEASURE: {
					if (values.containsKey("nMeasureTime") == false) {
						values.put("nMeasureTime", now);
					}
					worktable = "sensmeasures";
					contenturi = SensMeasuresTableMetaData.CONTENT_URI;
					break;
				}
				default: {
					SmartDebugUtils.logError(LOG_TAG, "Unknown URI " + url, null);
					break;
				}
			}
			SQLiteDatabase database = null;
			long rowId = 0;
			synchronized (databaseAccess) {
				try {
					database = getWritableDatabase();
					// A closed handle is not written to; rowId then stays 0 and the call ends with
					// null.
					if (database.isOpen()) {
						rowId = database.insert(worktable, null, values);
					} else {
						SmartDebugUtils.logError(LOG_TAG, "Failed to insert row into " + url + ". the database is not opened!!", null);
					}
				} catch (Exception ex) {
					SmartDebugUtils.logError(LOG_TAG, "Failed to insert row into " + url, ex);
				}
			}
			// If the record was inserted OK, set the uri with append id
			if (rowId > 0) {
				if (contenturi != null) {
					nuri = ContentUris.withAppendedId(contenturi, rowId);
				}
				getContext().getContentResolver().notifyChange(nuri, null);
			} else {
				SmartDebugUtils.logError(LOG_TAG, "Failed to insert row into. No row id returned" + url, null);
			}
			return nuri;
		} catch (Exception ex) {
			SmartDebugUtils.logError(LOG_TAG, "Failed to insert row into " + url, ex);
		}
		return null;
	}

	/**
	 * Uses the same URI handling as delete: 'sessions/7' with a null where updates only row 7,
	 * while 'sessions' with a null where updates every row. Null or empty values make the update
	 * call throw; that is logged and 0 is returned.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		try {
			String worktable = "";
			switch (uriMatcher.match(url)) {
				case SESSION: {
					worktable = "sessions";
					break;
				}
				case SESSION_ID: {
					worktable = "sessions";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SOURCE: {
					worktable = "signalsources";
					break;
				}
				case SOURCE_ID: {
					worktable = "signalsources";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case MEASURE: {
					worktable = "measures";
					break;
				}
				case MEASURE_ID: {
					worktable = "measures";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SENSOR: {
					worktable = "sensors";
					break;
				}
				case SENSOR_ID: {
					worktable = "sensors";
					where = addSelection(where, "_id=" + url.getPathSegments().get(1));
					break;
				}
				case SENSOR_MEASURE: {
					worktable = "sensmeasures";
					break;
				}
				// Replaces the helper through loadDatabase; no row is touched and no notification
				// is sent.
				case RELOAD: {
					loadDatabase();
					return 0;
				}
				default: {
					SmartDebugUtils.logError(LOG_TAG, "Unknown URI " + url, null);
					break;
				}
			}
			SQLiteDatabase database = null;
			synchronized (databaseAccess) {
				try {
					database = getWritableDatabase();
					count = database.update(worktable, values, where, whereArgs);
				} catch (Exception ex) {
					SmartDebugUtils.logError(LOG_TAG, "Failed to update row  " + url, ex);
				}
			}
			// Sent even when count is 0 or the update failed.
			getContext().getContentResolver().notifyChange(url, null);
		} catch (Exception ex) {
			SmartDebugUtils.logError(LOG_TAG, "Failed to update row  " + url, ex);
		}
		return count;
	}

	/**
	 * Asks the helper for a readable handle on every call; unlike the writable one, it is not kept
	 * in a field.
	 */
	private SQLiteDatabase getReadableDatabase() {
		return actualDatabase.getReadableDatabase();
	}

	/**
	 * Reuses the cached handle while it is open and otherwise asks the current helper for a new
	 * one. While the database is locked, by this thread or another, it waits in steps of 200 ms
	 * for at most 10 tries, about 2 seconds. It then returns the handle whether or not the lock
	 * was released. An interrupt during a wait is logged and the loop keeps counting tries.
	 */
	private SQLiteDatabase getWritableDatabase() {
		// Reuse the open database, waiting a while if it is locked
		int tryes = 0;
		if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
			sqLiteDatabase = actualDatabase.getWritableDatabase();
		}
		if (sqLiteDatabase != null) {
			while ((sqLiteDatabase.isDbLockedByCurrentThread() || sqLiteDatabase.isDbLockedByOtherThreads()) && tryes < 10) {
				tryes++;
				try {
					// Sleep for 200 milliseconds
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					SmartDebugUtils.logError(LOG_TAG, "Error opening SqlLite database:" + ex.getMessage(), ex);
				}
			}
		}
		return sqLiteDatabase;
	}

	// Checks that all requested columns are available
	private boolean checkColumns(String[] projection, String[] available) {
		// A null projection, meaning all columns, passes; otherwise every requested name must
		// appear in available. Both sides become sets, so duplicates in the request do not matter:
		// {"_id", "_id"} passes whenever "_id" is available.
		boolean result = true;
		if (projection != null) {
			HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
			// Check if all columns which are requested are available
			if (availableColumns.containsAll(requestedColumns)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

}
