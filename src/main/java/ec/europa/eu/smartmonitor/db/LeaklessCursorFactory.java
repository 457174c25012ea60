/*
 * Creates each query's SQLiteCursor with a finalizer that closes it if it is still open when it is
 * garbage collected. A cursor the caller forgot to close thus still releases its resources.
 * Cursors that were already closed are left alone.
 */
package ec.europa.eu.smartmonitor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

/**
 * Cursor factory whose cursors close themselves when they are garbage collected unclosed.
 */
public class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {

    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        return new SQLiteCursor(driver, editTable, query) {
            @Override
            protected void finalize() {
                try {
                    if (!isClosed()) {
                        close();
                    }
                } finally {
                    // In finally, so the base finalizer still runs when close throws.
                    super.finalize();
                }
            }
        };
    }
}
