/*
 * Builds the file paths where the app keeps its SQLite database, and moves an existing database
 * from a fixed srm folder on shared storage into the app's external files folder.
 * getPreviousReleaseDbPath gives the source location and getDbDefaultExternalPath gives the
 * target. updateDBLocation joins the two for both the database file and its "-journal" file. The
 * last helper reads one Java-serialized object back from a file.
 */
package ec.europa.eu.smartmonitor.common.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class FileUtils {

    public static String getDbDefaultExternalPath(Context ctx, String dbname) {

        // Returns null when the context is null or when getExternalFilesDir has no storage to
        // give, so callers must handle null; otherwise "x.db" becomes <external
        // files>/SRM_Data/x.db.
        if (ctx != null) {
            File fi = ctx.getExternalFilesDir("SRM_Data");
            if (fi != null) {
                return fi.getAbsolutePath() + File.separator + dbname;
            }
        }
        return null;
    }

    public static String getDbDefaultInternalPath(Context ctx, String dirName, String dbname) {
        ContextWrapper cw = new ContextWrapper(ctx);

        // private app directory "app_<dirName>"
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        return directory.getAbsolutePath() + File.separator + dbname;
    }

    public static String getPreviousReleaseDbPath(String dbname) {
        File sdcard = Environment.getExternalStorageDirectory();

        String dbPath;
        // Check if sd card exist and mounted or not
        if (sdcard.isDirectory() && sdcard.exists()) {
            // Only mounted storage gets the full path. In every other case, including a failure
            // while creating the srm folder, the bare dbname is returned, so "x.db" stays a
            // relative path instead of <sdcard>/srm/x.db.
            if (Environment.getExternalStorageState().compareTo(android.os.Environment.MEDIA_MOUNTED) == 0) {
                try {
                    String dbfile = sdcard.getAbsolutePath() + File.separator + "srm" + File.separator + dbname;
                    File parent = new File(dbfile).getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    dbPath = dbfile;
                }
                catch (Exception e) {
                    dbPath = dbname;
                }
            }
            else {
                dbPath = dbname;
            }
        }
        else {
            dbPath = dbname;
        }
        return dbPath;
    }

    public static void updateDBLocation(Context context, String dbName) {
        try {
            File sourceDB = new File(getPreviousReleaseDbPath(dbName));
            if (sourceDB.exists()) {
                // A null target from getDbDefaultExternalPath makes new File throw, and the empty
                // catch absorbs it, so the file stays where it was.
                sourceDB.renameTo(new File(getDbDefaultExternalPath(context, dbName)));
            }
        }
        catch (Exception e) {
        }
        
        // The journal file is moved in its own try block so that a failure on the main file does
        // not stop it.
        try {
            File sourceDB = new File(getPreviousReleaseDbPath(dbName + "-journal"));
            if (sourceDB.exists()) {
                sourceDB.renameTo(new File(getDbDefaultExternalPath(context, dbName + "-journal")));
            }
        }
        catch (Exception e) {
        }        
        
    }
    
    /**
     * Reads a serialized object from the given file.
     */
    public static Object readMessageToSend(String fileName) {
        // Returns null when the file cannot be opened or read, or when its class is unknown, so a
        // null result does not tell these cases apart.
        Object ret = null;
    
        FileInputStream fis;
        ObjectInputStream is;
        try {
            fis = new FileInputStream(fileName);
            is = new ObjectInputStream(fis);
            ret = is.readObject();
            is.close();
            fis.close();
        }
        catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    
        return ret;
    }    
}
