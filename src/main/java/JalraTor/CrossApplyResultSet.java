/*
 * Presents one text column of the current row of an outer result set as a small row set for a
 * CROSS APPLY. On the first next call the column value is read and fed to a CsvParser that fills a
 * RowBuffer. The buffer's first record supplies the column names and later records supply the
 * rows; next, previous and getValue then move a cursor over that buffer. reset(true) makes the
 * following next call read and parse the column again, while reset(false) only rewinds the cursor.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCrossApply;

import java.util.Hashtable;
import java.util.Vector;

class CrossApplyResultSet implements DataAccess {
	
	private IResultSet resultSet;
	private int columnIndex;
	private SqlCrossApply crossApply;	
	
	private boolean loaded;
	private RowBuffer rowBuffer;
	
	public CrossApplyResultSet(IResultSet resultSet, int columnIndex, SqlCrossApply crossApply) 
	{
		this.resultSet = resultSet;
		this.columnIndex = columnIndex;
		this.crossApply = crossApply;		
	}
	
	@Override
	public void reset(boolean reset) throws Exception 
	{
		if (reset)
			loaded = false;
		if (rowBuffer != null) 
		{
			rowBuffer.reset();
		}
	}
	
	public boolean previous() throws Exception 
	{
		if (rowBuffer != null) 
		{
			return rowBuffer.previous();
		}
		return false;
	}
	
	@Override
	public boolean next() throws Exception 
	{
		if (!loaded)
			load();
		if (rowBuffer != null) 
		{
			return rowBuffer.next();
		}
		return false;
	}

	@Override
	public String getValue(String columnName) throws Exception {
		if (rowBuffer != null) 
		{
			return rowBuffer.getValue(columnName);
		}
		return null;
	}
	
	@Override
	public SqlColumnDefinition getColumnDefinition(SqlColumn column) {
		return crossApply.getColumnDef(column);
	}
	
	@Override
	public boolean matches(SqlCrossApply crossApply) {
		return this.crossApply == crossApply;
	}
	
	/**
	 * The cross apply's root path serves as the delimiter; an empty or missing one falls back to a
	 * comma.
	 */
	private String getDelimiter() throws Exception {
		String rootPath = CrossApplyUtil.getRootPath(crossApply);
		if (StringUtils3.isNullOrEmpty(rootPath))
			return ",";
		return rootPath;
	}
	
	private void load() throws Exception {
		// Set before reading, so a null or empty column value still leaves an empty buffer and
		// next returns false instead of re-reading the column on each call.
		loaded = true;
		String value = (String)resultSet.getValue(columnIndex);
		rowBuffer = new RowBuffer();
		if (!StringUtils3.isNullOrEmpty(value)) 
		{
			CsvParser parser = new CsvParser(rowBuffer, getDelimiter(), false);
			parser.parse(value.toCharArray(), 0, value.length());
			parser.finish();
		}
	}
	
	// The first row holds the column names, the following rows the values.
	static class RowBuffer implements ResultSink4 {
		
		private boolean buffering = false;
		private Hashtable indexByName = new Hashtable();
		private int headerCount = 0;
		private Vector<Vector<String>> rows = new Vector<Vector<String>>();
		private Vector<String> currentRow;
		/**
		 * Starts before the first row; next moves it to 0, and previous may take it back below 0,
		 * where getValue returns null.
		 */
		private int cursor = -1;
		
		public RowBuffer() {
			
		}
		
		public int rowCount() {
			return rows.size();
		}
		
		public boolean next() {
			++cursor;
			return cursor < rowCount();
		}
		
		public boolean previous() {
			--cursor;
			return cursor >= 0;
		}
		
		public void reset() {
			cursor = -1;
		}
		
		public String getValue(String columnName) {
			if (cursor < 0 || cursor >= rowCount())
				return null;
			Vector row = rows.get(cursor);
			String columnNameKey = StringUtils3.normalizeKey(columnName);
			if (indexByName.containsKey(columnNameKey)) {
				int index = (Integer)indexByName.get(columnNameKey);
				// A short row, for example two values under three headers, yields null for the
				// missing column.
				if (index < 0 || index >= row.size())
					return null;
				return (String)row.get(index);
			}
			return null;
		}

		@Override
		public void addValue(String value) {			
			// Before the first endGroup, values are header names mapped to their position; for
			// example "a,b" maps a to 0 and b to 1.
			if (!buffering) {
				indexByName.put(StringUtils3.normalizeKey(value), headerCount++);
			}
			else {
				if (currentRow == null)
					currentRow = new Vector();
				currentRow.add(value);
			}
		}

		@Override
		public void endGroup() {
			// The first endGroup ends the header record; later ones close a data row, and a record
			// that received no values is dropped.
			buffering = true;
			if (currentRow != null && currentRow.size() > 0) {
				rows.add(currentRow);
			}
			currentRow = null;
		}
	}
}
