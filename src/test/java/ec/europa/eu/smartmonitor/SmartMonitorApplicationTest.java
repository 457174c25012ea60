/*
 * Two Robolectric tests. The first checks start-up results, then that a second onCreate leaves the
 * saved database as it was; the second repeats one database extraction and counts the process's
 * open file descriptors before and after.
 */
package ec.europa.eu.smartmonitor;

import static ec.europa.eu.smartmonitor.common.SmartMonitorConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import ec.europa.eu.smartmonitor.imlib.db.ToolsDbUtils;

/** The process start: the manifest's Application writes the defaults, extracts the tool databases and opens its log file. */
@RunWith(RobolectricTestRunner.class)
public class SmartMonitorApplicationTest {

    @Test
    public void startWritesDefaultsExtractsDatabasesOnceAndCreatesLogFile() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms Robolectric built the manifest's application class, so the checks below test
        // its onCreate.
        assertEquals("ec.europa.eu.smartmonitor.SmartMonitorApplication", app.getClass().getName());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(SP_VAL_PREFVER, p.getInt(SP_KEY_PREFVER, 0));
        assertTrue(p.getBoolean(SP_KEY_RUN_ONCE, false));
        assertEquals(SP_DEFVAL_ESMPARS_MINIMUM_BATTERY_USER, p.getInt(SP_KEY_ESMPARS_MINIMUM_BATTERY_USER, -1));
        assertEquals(SP_DEFVAL_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM, p.getInt(SP_KEY_ESMPARS_CONTRIBLOW_LOCTYPE_BMEDIUM, -1));
        for (String name : new String[]{ToolsDbUtils.DB_ANSWER, ToolsDbUtils.DB_OUI, ToolsDbUtils.DB_SAVED}) {
            SQLiteDatabase db = ToolsDbUtils.openDb(app, name);
            assertNotNull(name, db);
            db.close();
        }
        assertTrue(new File(app.getFilesDir(), app.getPackageName() + ".log").exists());

        // the next start keeps what was saved in the databases
        SQLiteDatabase saved = ToolsDbUtils.openDb(app, ToolsDbUtils.DB_SAVED);
        // A table created here stands for user data; after onCreate runs again, sqlite_master must
        // still list it once, so a repeat start does not replace the saved database file.
        saved.execSQL("CREATE TABLE target (host TEXT)");
        saved.close();
        app.onCreate();
        saved = ToolsDbUtils.openDb(app, ToolsDbUtils.DB_SAVED);
        assertEquals(1, DatabaseUtils.queryNumEntries(saved, "sqlite_master", "name = 'target'"));
        saved.close();
    }

    @Test
    public void extractingADatabaseLeavesNoFileOpen() throws Exception {
        // On Linux, /proc/self/fd has one entry per open descriptor of this JVM.
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        for (int i = 0; i < 20; i++)
            ToolsDbUtils.extractDb(RuntimeEnvironment.getApplication(), R.raw.answers, "answers.db");
        // Twenty extractions must add fewer than ten descriptors: one leaked per call would add
        // twenty, while a few unrelated opens are tolerated.
        assertTrue(fds.list().length - open < 10);
    }
}
