/*
 * Wraps a JDBC ResultSet, and optionally the Statement that produced it, for reads by column label
 * or by 1-based index. Unknown columns give a default instead of an error. Labels are read once in
 * the constructor. Name getters resolve through resolveColumn, and index getters check range with
 * isInvalidIndex. The int and short getters also return the default for SQL NULL. close closes the
 * result set, then the statement.
 */
package JalraTor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ResultSetReader {
	private ResultSet resultSet = null;
	private List<String> columnNames = null;
	/**
	 * Only next changes it, and nothing in this class reads it.
	 */
	private int rowIndex = -1;
	private Statement statement = null;

	public ResultSetReader(ResultSet resultSet) throws Exception{
		this(null, resultSet);
	}

	public ResultSetReader(Statement statement, ResultSet resultSet) throws Exception{
		this.resultSet = resultSet;
		this.statement = statement;

		readColumnNames();
	}

	/**
	 * Uses getColumnLabel, so a column alias is what name lookups must match.
	 */
	private void readColumnNames() throws Exception{
		columnNames = new ArrayList();
		ResultSetMetaData rsmd = resultSet.getMetaData();
		int num = rsmd.getColumnCount();
		for(int i=1; i<=num; i++){
			columnNames.add(rsmd.getColumnLabel(i));
		}
	}

	public boolean next() throws Exception{
		// Incremented even on the call where next returns false.
		rowIndex++;
		return resultSet.next();
	}

	public void close() throws Exception{
		resultSet.close();
		if(statement!=null){
			try{
				// Errors from closing the statement are ignored. An error from closing the result
				// set propagates before the statement is reached.
				statement.close();
			}catch(Exception e){}
		}
	}

	public String getString(String name) throws Exception{
		return getString(name, null);
	}

	public String getString(String name, String defaultValue) throws Exception{
		name = resolveColumn(name);

		if(StringUtils3.isBlank(name)){
			return defaultValue;
		}

		String result = resultSet.getString(name);

		return StringUtils3.defaultIfNull(result, defaultValue);
	}

	public boolean getBoolean(String name) throws Exception{
		return getBoolean(name, false);
	}

	public boolean getBoolean(String name, boolean defaultValue) throws Exception{
		name = resolveColumn(name);

		if(StringUtils3.isBlank(name)){
			return defaultValue;
		}

		// SQL NULL yields JDBC's false here. defaultValue applies only when the name cannot be
		// resolved.
		return resultSet.getBoolean(name); 
	}

	public int getInt(String name) throws Exception{
		return getInt(name, -1);
	}

	public int getInt(String name, int defaultval) throws Exception{
		name = resolveColumn(name);

		if(StringUtils3.isBlank(name)){
			return defaultval;
		}

		// JDBC getInt returns 0 for SQL NULL, so getObject is checked first. A NULL column makes
		// getInt(name) return -1.
		Object obj = resultSet.getObject(name);

		if( obj==null ){
			return defaultval; 
		}

		return resultSet.getInt(name);
	}

	public short getShort(String name) throws Exception{
		return getShort(name, (short)-1);
	}

	public short getShort(String name, short defaultval) throws Exception{
		name = resolveColumn(name);

		if(StringUtils3.isBlank(name)){
			return defaultval;
		}

		Object obj = resultSet.getObject(name);

		if( obj==null ){
			return defaultval; 
		}

		return resultSet.getShort(name);
	}

	public Object getObject(String name) throws Exception{
		name = resolveColumn(name);

		if(StringUtils3.isBlank(name)){
			return null;
		}

		return resultSet.getObject(name);
	}

	public String getString(int columnIndex) throws Exception{
		return getString(columnIndex, null);
	}

	public String getString(int columnIndex, String defaultValue) throws Exception{
		if(isInvalidIndex(columnIndex)){
			return defaultValue;
		}

		String result = resultSet.getString(columnIndex);

		return StringUtils3.defaultIfNull(result, defaultValue);
	}

	public boolean getBoolean(int columnIndex) throws Exception{
		return getBoolean(columnIndex, false);
	}

	public boolean getBoolean(int columnIndex, boolean defaultValue) throws Exception{
		if(isInvalidIndex(columnIndex)){
			return defaultValue;
		}

		return resultSet.getBoolean(columnIndex); 
	}

	public int getInt(int columnIndex) throws Exception{
		return getInt(columnIndex, -1);
	}

	public int getInt(int columnIndex, int defaultval) throws Exception{
		if(isInvalidIndex(columnIndex)){
			return defaultval;
		}

		Object obj = resultSet.getObject(columnIndex);

		if( obj==null ){
			return defaultval; 
		}

		return resultSet.getInt(columnIndex);
	}

	public short getShort(int columnIndex) throws Exception{
		return getShort(columnIndex, (short)-1);
	}

	public short getShort(int columnIndex, short defaultval) throws Exception{
		if(isInvalidIndex(columnIndex)){
			return defaultval;
		}

		Object obj = resultSet.getObject(columnIndex);

		if( obj==null ){
			return defaultval; 
		}

		return resultSet.getShort(columnIndex);
	}

	public Object getObject(int columnIndex) throws Exception{
		if(isInvalidIndex(columnIndex)){
			return null;
		}

		return resultSet.getObject(columnIndex);
	}

	/**
	 * Returns the same list that resolveColumn searches.
	 */
	public List<String> getColumnNames(){
		return columnNames;
	}

	private String resolveColumn(String name) throws Exception{
		if(columnNames == null || StringUtils3.isBlank(name)){
			return null;
		}

		// An exact label wins. Otherwise the first case-insensitive match in column order is
		// returned, so "id" gives "ID" and the driver receives the stored label.
		if(columnNames.contains(name)){
			return name;
		}

		for(int i=0; i<columnNames.size(); i++){
			if(StringUtils3.equalsIgnoreCase(columnNames.get(i), name)){
				return columnNames.get(i);
			}
		}

		return null;
	}

	private boolean isInvalidIndex(int columnIndex){
		// JDBC indexes start at 1. With 3 columns, 1–3 are valid, and 0 or 4 makes the getters
		// return their defaults.
		if(columnIndex <= 0 || columnIndex > columnNames.size()){
			return true;
		}

		return false;
	}

}
