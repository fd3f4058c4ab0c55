/*
 * Parses listing rows by matching each row's space- or semicolon-separated tokens, by position,
 * against column names taken from a format spec. The filename, filetime and filesize columns fill
 * the matching fields, and any other column name is skipped.
 */
package JalraTor;

import java.util.StringTokenizer;
import java.util.Vector;

class FileListingParser {
	
	private String[] columnNames = null;
	private String formatSpec = null;
	private boolean valid = false;
	private long fileSize = 0L;
	private String fileTime = "";
	private String fileName = "";
	
	FileListingParser(String formatSpec) {
		setFormatSpec(formatSpec);
	}
	
	public String getFormatSpec() {
		return formatSpec;
	}
	
	public void setFormatSpec(String spec) {
	
		Vector<String> vTokens = new Vector<String>();
		StringTokenizer st = new StringTokenizer(spec, " ;");
		while (st.hasMoreTokens()) {
			vTokens.add(st.nextToken().trim());
		}
		columnNames = vTokens.toArray(new String[0]);
		
		formatSpec = spec;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public String getFileTime() {
		return fileTime;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void parseRow(String rawRow) {
		
		StringTokenizer st = new StringTokenizer(rawRow, " ;");
		// Stops when either the columns or the tokens run out. Example: spec 'filesize filetime
		// filetime filename' and row '120 Jan 5 a.txt' give size 120, time 'Jan 5' and name
		// 'a.txt'.
		for (int i = 0; i < columnNames.length && st.hasMoreTokens(); i++) {
			String val = st.nextToken();
			String colName = columnNames[i];
			if (colName.equalsIgnoreCase("filename")) {
				fileName = val;
			} else if (colName.equalsIgnoreCase("filetime")) {
				// Several filetime tokens are joined with single spaces onto whatever fileTime
				// already holds.
				if (0 < fileTime.length()) {
					fileTime += " ";
				}
				fileTime += val;
			} else if (colName.equalsIgnoreCase("filesize")) {
				// Long.parseLong throws NumberFormatException on a non-numeric size token.
				fileSize = Long.parseLong(val);
			}
		}

	}
	
	
}
