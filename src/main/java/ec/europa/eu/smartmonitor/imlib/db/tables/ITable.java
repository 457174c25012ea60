package ec.europa.eu.smartmonitor.imlib.db.tables;

import android.provider.BaseColumns;

/**
 * The base class for everything database related
 */
public class ITable implements BaseColumns {

	/** This is the foreign key */
	public static final String COL_PARENT_ID = "parent_id";
	
	/** This is the internal id*/
	public static final String COL_ID = "_id";
	
	/** This is the state of the row */
	public static final String COL_STATE ="state";
	
	/** it is important to allign the column ids with this */
	public static final String CREATE_ID = COL_ID + " integer primary key autoincrement";
	
	/**
	 * This is the reference for the row state. The row state can be 
	 * new (has not been uploaded), uploaded or all.
	 */
	public enum RowState {
	    /**
	     * These numbers are what the state column holds.
	     */
	    NEW(0),  
	    UPLOADED(1),
	    /* Not a valid operation state, this is used for selection all operations */
	    ALL(2);
	    
	    private final int state;
	    
	    private RowState(int s) {
	        state = s;
	    }
	    
	    public int getIntValue() {
	    		return state;    	
	    }
	    
	    /**
	     * Returns the number rather than the constant name so the enum can be concatenated into
	     * SQL. For example, NEW gives "integer default 0".
	     */
	    public String toString(){
	    		return ""+state;
	    }
	    
	    public static RowState fromInt(int number) {
	    	    for (RowState b : RowState.values()) {
	    	        if (number == b.state) { return b; }
	    	    }

	    	    // Thrown for any number other than 0, 1 or 2.
	    	    throw new IllegalArgumentException("No RowState constant found");
	    }
	    
	}
	
	/**
	 * Creates the string for the foreign key constraint.
	 * @param localKey the column name
	 * @param remoteTableName the table of the foreign table
	 * @param remoteColumnName the column to which we are pointing
	 * @return the constraint clause
	 */
	public static String generateTheCreateStringForForeignKeyConstraint(
			String localKey,
			String remoteTableName, 
			String remoteColumnName 
			){
		// Deleting a parent row, or changing its id, removes or updates the child rows as well.
		// SQLite enforces this only when foreign keys are switched on for the connection.
		return "foreign key("+localKey+")"
				+" references " +remoteTableName
				+"("+remoteColumnName+")"
				+" on delete cascade"
				+" on update cascade";
		
	}
}
