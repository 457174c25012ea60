package ec.europa.eu.smartmonitor.utils;

import ec.europa.eu.smartmonitor.common.utils.SmartDebugUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple implementation of a class which allows to export results to CSV files.
 */
public class SimpleCsvExporter {
	
	/** Log Tag */
	private final String LOG_TAG = "SimpleCsvExporter";

	/** Cells separator */
	private final String separator;
	
	/** Text cells delimiter */
	private final String textDelimiter;
	
	/** Data rows */
	private List<String[]> rows; 
	
	/** Text field flags */
	private List<Boolean> isText;
	
	/** Field names */
	private List<String> fieldNames;
	
	/** Actual row being added */
	private String[] actualRow; 
	
	/**
	 * Constructor.
	 * @param separator Cells separator.
	 * @param textDelimiter Text delimiter.
	 */
	public SimpleCsvExporter(String separator, String textDelimiter) {		
		this.rows =  new ArrayList<String[]>();
		this.isText =  new ArrayList<Boolean>();
		this.fieldNames = new ArrayList<String>();
		this.actualRow = null;
		
		this.separator = separator;
		this.textDelimiter = textDelimiter;
	}
	
	/**
	 * Adds a field.
	 * @param fieldName Field name.
	 * @param isText "true" if the field contains text. "false" if it contains numbers.
	 */
	public void addField(String fieldName, Boolean isText) {
		this.fieldNames.add(fieldName);
		this.isText.add(isText);
	}
	
	/**
	 * Appends a new row to the table.
	 */
	public void appendRow() {
		// A row is committed only when the next one is started, so appendRow must be called before
		// the first setFieldValue.
		if (this.actualRow != null) {
			this.rows.add(this.actualRow);
		}	
		// Row width is fixed at the field count right now; fields added later are past the end of
		// this row.
		this.actualRow = new String[this.fieldNames.size()];
	}
	
	/**
	 * Sets a value to the actual row.
	 * @param fieldName Field name.
	 * @param value Field value.
	 */
	public void setFieldValue(String fieldName, String value) {
		// Names match case-insensitively; unknown names are silently ignored.
		int fldNum = this.findFieldIndex(fieldName); 
		if (fldNum >= 0) {
			this.actualRow[fldNum] = value;
		}
	}

	/**
	 * Saves data to a file. 
	 * @param fileName File name.
	 * @param firstRowContainsFieldNames, "true" the first row contains field names.
	 */
	public void save(String fileName, Boolean firstRowContainsFieldNames) {
		// Commits the pending row and opens a new empty one, so a second save also writes that
		// empty row.
		this.appendRow();
		BufferedWriter writer = null; 
		try {
			File cont = new File(fileName);
			writer = new BufferedWriter(new FileWriter(cont));
			if (firstRowContainsFieldNames) {
				this.writeHeader(writer);
			}
			for (String[] rw : this.rows) {
				this.writeRow(rw, writer);
			}
		}
		catch (Exception ex) {
			SmartDebugUtils.logError(LOG_TAG, "Unknow error saving measures:" + ex.getMessage(), ex);
		}
		finally {		
			try {
				// If opening the file failed, writer is null and the resulting exception is
				// swallowed here.
				writer.flush();
				writer.close();
			} catch (Exception ex1) {}
		}
	}
 
	/**
	 * Writes the header to a buffered writer.
	 * @param writer Buffered writer.
	 * @throws IOException.
	 */
	private void writeHeader(BufferedWriter writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(String fld : this.fieldNames) {
			if (sb.length() > 0) {
				sb.append(this.separator);
			}
			sb.append(fld);
		}
		// Each line ends with CRLF.
		sb.append("\r\n");
		writer.write(sb.toString());
	}
	
	/**
	 * Writes a single row to a buffered writes.
	 * @param row Row to write.
	 * @param writer Buffered writer.
	 */
	private void writeRow(String[] row, BufferedWriter writer) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < row.length; ++c) {
			String fieldValue;
			// A null cell is written empty whatever its type.
			if (row[c] == null) {
				fieldValue = "";
			}
			else if (this.isText.get(c)) {
				// Double quotes are removed, not escaped, before wrapping; with delimiter " the
				// value a"b is written as "ab".
				fieldValue = this.textDelimiter + row[c].replace("\"", "") + this.textDelimiter;
			}
			else {
				fieldValue = row[c];
			}
			if (c > 0) {
				sb.append(this.separator);
			}
			sb.append(fieldValue);
		}
		sb.append("\r\n");	
		writer.write(sb.toString());
	}
	
	/**
	 * Searches the index of a field name.
	 * @param fieldName Field name.
	 * @return Index.
	 */
	private int findFieldIndex(String fieldName) {
		int cnt = 0;
		for (String fld : this.fieldNames) {
			if (fld.compareToIgnoreCase(fieldName) == 0) {
				return cnt;
			}
			++cnt;
		}
		return -1;		
	}
}
