/*
 * Keeps a table's columns and its result rows together. Each of addColumn, addSqlColumn and
 * addColumnName updates three structures in step. indexByName maps the exact and the lower-cased
 * name to the column's position, and nameIndex maps the lower-cased name to it. columnInfos keeps
 * the ColumnInfo objects in order and is reindexed after each add. Rows live in a separate list,
 * and getColumnInfos falls back to it when no columns were registered.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ColumnRegistry {
	private SqlTable table;
	private CachedColumns columnInfos;
	private ArrayList<String> names;
	private List<ResultRow> rows;
	/**
	 * Maps the lower-cased name to its position. It stays null until the first column is added,
	 * which is why size() treats null as zero.
	 */
	private HashMap nameIndex;
	/**
	 * Holds two keys per column, the name as given and its lower-cased form, both at the same
	 * position. Hashtable rejects null keys, so a null column name throws NullPointerException.
	 */
	private Hashtable<String,Integer> indexByName;
	
	public ColumnRegistry( SqlTable table, List<ColumnInfo> columnInfos ) throws ConnectorException {
		this.table = table;
		this.indexByName = new Hashtable<String,Integer>();
		rows = new ArrayList<ResultRow>();
		if ( columnInfos != null ) {
			for( ColumnInfo columnInfo : columnInfos ) {
				addColumn( columnInfo );
			}
		}
	}
	
	public int size() {
		return nameIndex == null ? 0 : nameIndex.size();
	}
	
	/**
	 * A name already present in either case form is rejected: after "OrderId", adding "ORDERID"
	 * returns false. The new position is the current column count, so with two columns registered
	 * "OrderId" and "orderid" both map to 2.
	 */
	public boolean addColumn( ColumnInfo columnInfo ) {
		String columnName = columnInfo.getColumnName();
		if ( indexByName.containsKey( columnName ) ) {
			return false;
		}
		
		String lowerCase = columnName.toLowerCase();
		if ( indexByName.containsKey( lowerCase ) ) {
			return false;
		}

		int columnIndex = columnInfos == null ? 0 : columnInfos.size();
		
		indexByName.put( columnName, columnIndex );
		indexByName.put( lowerCase, columnIndex );
		
		if ( nameIndex == null ) {
			nameIndex = new HashMap();
		}		

		if ( columnInfos == null ) {
			columnInfos = new CachedColumns();
		}
		
		nameIndex.put( lowerCase, columnIndex );
		columnInfos.add( columnInfo );
		columnInfos.reindex();
		return true;		
	}
	
	/**
	 * Registers the same way as addColumn, but builds the ColumnInfo from the column name alone.
	 */
	public boolean addSqlColumn( SqlColumn sqlColumn ) {
		String columnName = sqlColumn.getColumnName();
		if ( indexByName.containsKey( columnName ) ) {
			return false;
		}

		String lowerCase = columnName.toLowerCase();
		if ( indexByName.containsKey( lowerCase ) ) {
			return false;
		}

		int columnIndex = columnInfos == null ? 0 : columnInfos.size();
		
		indexByName.put( columnName, columnIndex );
		indexByName.put( lowerCase, columnIndex );

		if ( nameIndex == null ) {
			nameIndex = new HashMap();
		}		

		if ( columnInfos == null ) {
			columnInfos = new CachedColumns();
		}
		
		nameIndex.put( lowerCase, columnIndex );
		
		ColumnInfo newColumnInfo = new ColumnInfo(columnName, columnName);
		columnInfos.add( newColumnInfo );
		columnInfos.reindex();
		return true;
	}

	public boolean addColumnName( String columnName ) {
		if ( indexByName.containsKey( columnName ) ) {
			return false;
		}

		String lowerCase = columnName.toLowerCase();
		if ( indexByName.containsKey( lowerCase ) ) {
			return false;
		}

		int columnIndex = columnInfos == null ? 0 : columnInfos.size();
		
		indexByName.put( columnName, columnIndex );
		indexByName.put( lowerCase, columnIndex );

		if ( nameIndex == null ) {
			nameIndex = new HashMap();
		}		

		if ( columnInfos == null ) {
			columnInfos = new CachedColumns();
		}
		
		nameIndex.put( lowerCase, columnIndex );
		
		ColumnInfo newColumnInfo = new ColumnInfo(columnName, columnName);
		columnInfos.add( newColumnInfo );
		columnInfos.reindex();
		return true;
	}
	
	/**
	 * A query of "ORDERID" for a column added as "OrderId" misses the exact key but finds the
	 * stored "orderid" key.
	 */
	public boolean hasColumn( String columnName ) {
		if ( indexByName.containsKey( columnName ) ) {
			return true;
		}
		
		String lowerCase = columnName.toLowerCase();
		if ( indexByName.containsKey( lowerCase ) ) {
			return true;
		}

		return false;
	}
	
	public int getColumnIndex( String columnName ) {
		if ( indexByName.containsKey( columnName ) ) {
			return indexByName.get( columnName );			
		}
		
		String lowerCase = columnName.toLowerCase();
		if ( indexByName.containsKey( lowerCase ) ) {
			return indexByName.get( lowerCase );
		}

		return -1;
	}
	
	public HashMap getNameIndex() {
		return nameIndex;
	}
	
	public void setNameIndex(HashMap nameIndex) {
		this.nameIndex = nameIndex;
	}
	
	/**
	 * Adds only to columnInfos, skipping names it already reports. indexByName and nameIndex stay
	 * unchanged, so hasColumn and getColumnIndex do not see these names. Reindexing runs once, and
	 * only if something was added.
	 */
	public void addColumnNames( List<String> columnNames ) {
		if ( columnNames != null ) {
			if ( columnInfos == null ) {
				columnInfos = new CachedColumns();
			}
			boolean columnsAdded = false;
			for( int nameIndex = 0; nameIndex < columnNames.size(); nameIndex++ ) {
				String columnName = columnNames.get(nameIndex);
				if ( !columnInfos.hasColumn(columnName) ) {
					columnInfos.add( new ColumnInfo( columnName, columnName ));
					columnsAdded = true;
				}
			}
			if ( columnsAdded ) {
				columnInfos.reindex();
			}
		}
	}
	
	public void setNames(ArrayList<String> names) {
		this.names = names;
	}
	
	public ArrayList<String> getNames() {
		return names;
	}

	public SqlTable getTable() {
		return table;
	}
	
	/**
	 * With no registered columns, the infos are derived from the first row's names; with no rows
	 * either, the array is empty.
	 */
	public ColumnInfo[] getColumnInfos() {
		List<ColumnInfo> infos = new ArrayList<ColumnInfo>();
		if ( columnInfos != null ) {
			return columnInfos.toArray();
		}
		if ( rows.size() > 0 ) {
			for( String columnName : rows.get(0).getAllNames() ) {
				infos.add( new ColumnInfo( columnName, columnName ) );
			}
		}
		return infos.toArray( new ColumnInfo[infos.size()] );
	}
	
	/**
	 * Returns a new list over the same row objects, so changing it leaves this registry's rows as
	 * they were.
	 */
	public List<ResultRow> getRows() {
		List<ResultRow> list = new ArrayList<ResultRow>();
		for( ResultRow row : rows ) {
			list.add(row);
		}
		return list;
	}
	
	public int getRowCount() {
		return rows == null ? 0 : rows.size();
	}
	
	public void addRow( ResultRow row ) {
		rows.add( row );
	}
	
	public void removeLastRow() {
		if ( rows.size() > 0 ) {
			rows.remove( rows.size()-1 );
		}
	}
	
	/**
	 * The row shares the current nameIndex map, which is still null if no column has been added.
	 */
	public void addEncodedRow( Vector encodedRow ) throws Exception {
		RowKey rowNode = new RowKey("", new AttributeMap(false, nameIndex, encodedRow, null));
		ResultRow row = new ItemAdapter(rowNode, true);
		addRow( row );
	}
	
	public void clearRows() {
		rows.clear();
	}
	
	/**
	 * Everything but the table is cleared first, so positions restart at 0 and addColumn drops any
	 * duplicates within newColumns.
	 */
	public void resetColumns(List<ColumnInfo> newColumns) {
		rows.clear();
		indexByName = new Hashtable<String,Integer>();
		columnInfos = null;
		nameIndex = null;
		names = null;
		
		for( ColumnInfo column : newColumns ) {
			addColumn(column);
		}
	}
}
