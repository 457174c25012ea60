package ec.europa.eu.smartmonitor.imlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.GZIPInputStream;

/**
 * Static class with static members/methods to access and
 * manage the tools' databases.
 * 
 *
 */
public class ToolsDbUtils {
	
	/**
	 * The name of the database containing the answers about 
	 * network services in response to protocol specific queries
	 */
    public static final String DB_ANSWER = "answers.db";
    
    /**
	 * The name of the database containing info about 
	 * network services
	 */
    public static final String DB_SERVICES = "ports.db";
    
    /**
	 * The name of the database containing info about 
	 * OUI
	 */
    public static final String DB_OUI = "oui.db";
   
    
    /**
	 * The name of the database containing the history of 
	 * answers about network targets.
	 */
    public static final String DB_SAVED = "savedtools.db";
	
    
	/**
	 * Open an answers db (read-write, without localized collators)
	 * @param c Application context
	 * @param filename Name of the db
	 * @return SQLiteDatabase
	 */
	public static SQLiteDatabase openDb(Context c, String filename){
		// OPEN_READWRITE is zero and CREATE_IF_NECESSARY is absent, so this opens an existing file
		// read-write and never creates one.
		return openDb(c, filename, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	/**
	 * Open an answers db file.
	 * @param c 
	 * @param filename 
	 * @param flags OPEN_READONLY, READWRITE, CREATE, OPEN_NO_MUTEX, OPEN_FULLMUTEX
	 * @return SQLiteDatabase, or null if it cannot be opened
	 */
	private static SQLiteDatabase openDb(Context c, String filename, int flags)
	{
		SQLiteDatabase db;
		try {
			// The file is looked up in the app's private files directory, where extractDb writes.
			// Any open failure, including a missing file, returns null instead of throwing.
			db = SQLiteDatabase.openDatabase(c.getFilesDir().getPath() + File.separator + filename, null, flags);
		}
		catch(SQLiteException ex)
		{
			db = null;
		}
		return db;
	}
	
	/**
	 * Copies a gzipped database, whose resource id is given as int, to the filesystem.
	 * @param context Application context
	 * @param source An int containing the resource id of the zipped databases in the form R.raw.zippedfile
	 * @param destination Name of the output file in the app's private files directory
	 * @throws NullPointerException, IOException
	 */
	public static void extractDb(Context context, int source, String destination) throws NullPointerException, IOException 
	{
		// The raw resource must be gzip data, otherwise this constructor throws IOException.
		// Both streams are closed once the copy ends or throws.
		try (GZIPInputStream in = new GZIPInputStream(context.getResources().openRawResource(source));
				// MODE_PRIVATE replaces any existing file of the same name.
				OutputStream out = context.openFileOutput(destination, Context.MODE_PRIVATE)) {
			ReadableByteChannel ic = Channels.newChannel(in);
			WritableByteChannel oc = Channels.newChannel(out);

			if (ic!= null && oc!=null){
				ByteBuffer buffer = ByteBuffer.allocateDirect(16*1024);
				// After each read, flip exposes the bytes read for writing, and compact keeps any
				// bytes not written for the next round.
				while (ic.read(buffer) != -1){
					((Buffer) buffer).flip();
					oc.write(buffer);
					buffer.compact();
				}
				((Buffer) buffer).flip();

				// After end of stream, this drains what compact left behind, since a single write may
				// not take all of it.
				while (buffer.hasRemaining()){
					oc.write(buffer);
				}
			}
		}
	}

}
