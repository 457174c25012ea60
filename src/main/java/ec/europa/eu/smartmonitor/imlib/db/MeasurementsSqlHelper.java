/*
 * Opens the measurements SQLite database, using either the temporary or the regular file at a path
 * FileUtils resolves, and passes all schema work to the five table classes. Android calls
 * onConfigure before onCreate or onUpgrade, so on API 16 and above foreign keys are enforced while
 * tables are created or upgraded. Each table class receives the same version pair, so each one has
 * to handle every step from oldVersion to newVersion.
 */
package ec.europa.eu.smartmonitor.imlib.db;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import ec.europa.eu.smartmonitor.common.utils.FileUtils;
import ec.europa.eu.smartmonitor.imlib.db.tables.EnvironmentVariablesTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.LocationTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.ResultTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.TestResultTable;
import ec.europa.eu.smartmonitor.imlib.db.tables.TestSuiteTable;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class MeasurementsSqlHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes Android call onUpgrade for existing files stored with a lower
     * version.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * SimpleDateFormat instances are not synchronized, so threads sharing this static formatter
     * must not use it at the same time.
     */
    public static SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public MeasurementsSqlHelper(Context context, boolean temp) {
        super(context, FileUtils.getDbDefaultExternalPath(context, temp ? "temp-net-measurements.db": "net-measurements.db"), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TestSuiteTable.onCreate(db);
        TestResultTable.onCreate(db);
        EnvironmentVariablesTable.onCreate(db);
        LocationTable.onCreate(db);
        ResultTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TestSuiteTable.onUpgrade(db, oldVersion, newVersion);
        TestResultTable.onUpgrade(db, oldVersion, newVersion);
        EnvironmentVariablesTable.onUpgrade(db, oldVersion, newVersion);
        LocationTable.onUpgrade(db, oldVersion, newVersion);
        ResultTable.onUpgrade(db, oldVersion, newVersion);
    }

    @TargetApi(16)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }
}
