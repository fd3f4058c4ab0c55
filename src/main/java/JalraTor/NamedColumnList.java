/*
 * Holds native column bindings in an ordered list addressed by 1-based position and also in a
 * case-insensitive name map, where a null name is stored as the empty name. An optional indexMap
 * translates an outside ordinal into a list position for getColumn and sets the count reported by
 * getColumnCount. Replacing a binding frees the one it displaces, and clear frees the bindings
 * before emptying both structures.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.IntegerRef;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class NamedColumnList
{
	
	private ArrayList<NativeBinding> columns = new ArrayList<NativeBinding>();	
	private Map<String, NativeBinding> columnsByName = new TreeMap<String, NativeBinding>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Counts bindings added or set, minus those displaced; null padding from ensureSize is not
	 * counted.
	 */
	private int count = 0;
	private int[] indexMap = null;
	
	public NamedColumnList()
	{
	}

	public void setIndexMap(int[] indexArray)
	{
		this.indexMap = indexArray; 
	}
	
	public void addColumn(String columnName, NativeBinding column)
	{
		columns.add(column);
		// A name that is already present is overwritten in the map, while the list keeps both
		// entries.
		columnName = columnName != null ? columnName : ""; 
		columnsByName.put(columnName, column); 
		count++;
	}

	// increases the number of columns to the specified size
	public void ensureSize(int reqSize)
	{
		int orgSize = columns.size();
		
		if (orgSize < reqSize)
		{
			columns.ensureCapacity(reqSize);
			
			// fill the new slots with null
			for (int i = orgSize; i < reqSize; i++)
			{
				columns.add(null); 
			}
		}
	}
	
	/**
	 * Example: on an empty list, position 3 pads slots 1 to 3 with null, then stores the binding
	 * in slot 3.
	 */
	public void setColumnAt(int position, String columnName, NativeBinding column)
	{
		// Positions are 1-based and refer to the raw slot; indexMap is not applied here.
		ensureSize(position); 
		
		NativeBinding prevColumn = columns.get(position - 1); 
		
		if (prevColumn != null && prevColumn != column)
		{
			prevColumn.free(); 
			count--;
		}
		
		columnName = columnName != null ? columnName : ""; 
		columns.set(position - 1, column); 
		columnsByName.put(columnName, column); 
		
		// Storing the same binding again leaves count unchanged; a new binding in a previously
		// null slot adds one.
		if (prevColumn != column)
			count++; 
	}
	
	public void replaceColumn(String columnName, NativeBinding column)
	{
		columnName = columnName != null ? columnName : ""; 
		NativeBinding prevColumn = columnsByName.get(columnName); 
		
		if (prevColumn != null && prevColumn != column)
		{
			prevColumn.free(); 
			count--;
			columns.remove(prevColumn);
		}
		
		// The new binding is appended at the end, so it gets a new ordinal instead of the replaced
		// binding's position.
		columns.add(column);
		columnsByName.put(columnName, column); 
		
		if (prevColumn != column)
			count++; 
	}
	
	public NativeBinding getColumn(int columnIndex)
	{
		int position = mapOrdinal(columnIndex);
		
		// A position outside 1..size after mapping yields null.
		if (position > 0 && position <= columns.size())
			return columns.get(position - 1);
		
		return null; 
	}
	
	public NativeBinding getColumnByName(String columnName)
	{
		columnName = columnName != null ? columnName : "";
		
		return columnsByName.get(columnName);
	}
	
	public NativeBinding findColumn(String columnName, IntegerRef column)
	{
		columnName = columnName != null ? columnName : "";
		
		NativeBinding handle = columnsByName.get(columnName);
		
		if (column != null)
		{
			// The ordinal comes from the raw list, 1-based, with no reverse mapping through
			// indexMap.
			column.setValue(getOrdinal(handle)); 
		}

		return handle; 
	}
	
	public void clear()
	{
		// A column held both by position and by name is freed only by the first loop.
		for (NativeBinding column : columns)
		{
			if (column != null)
				column.free(); 
		}
		
		for (NativeBinding column : columnsByName.values())
		{
			if (column != null && !columns.contains(column))
				column.free(); 
		}
		
		columns.clear(); 
		columnsByName.clear(); 
		
		indexMap = null;
		count = 0; 
	}
	
	public int getColumnCount()
	{
		return indexMap == null ? count : indexMap.length;  
	}
	
	public int getOrdinal(NativeBinding column)
	{
		return columns.indexOf(column) + 1; 
	}
	
	public int getIndexByName(String columnName)
	{
		columnName = columnName != null ? columnName : "";
		
		NativeBinding column = columnsByName.get(columnName);
		
		// This is a 0-based list index, unlike the 1-based getOrdinal.
		return columns.indexOf(column);
	}
	
	public int mapOrdinal(int columnIndex)
	{
		// Example: with indexMap {4, 2}, ordinal 1 maps to list position 4 and ordinal 2 maps to
		// position 2.
		return indexMap == null ? columnIndex : indexMap[columnIndex - 1]; 
	}
	
	public boolean isMapped()
	{
		return indexMap != null; 
	}
	
}
