package cdata.sql;

import java.util.Hashtable;
import java.util.List;

/**
 * Describes one column of one index with final fields: catalog, schema, table, index and column
 * names; unique and primary flags; a type code; a sort order; an ordinal; and a name/value
 * extra-info list. One createFrom factory takes new core fields but keeps the source's extra-info
 * list. The other keeps the source's core fields and merges new pairs through
 * InfoUtilities.createExtraInfo. Extra-info reads are delegated to InfoUtilities. clone passes the
 * same list reference along rather than copying it, so a clone and its source share one extra-info
 * list.
 */
public final class IndexInfo implements IExtraInfo
{
	/**
	 * Codes for _Type; the constructor accepts any int and does not check it against these codes.
	 */
	public final static int INDEX_TYPE_STATISTIC = 0;
	public final static int INDEX_TYPE_CLUSTERED = 1;
	public final static int INDEX_TYPE_HASHED = 2;
	public final static int INDEX_TYPE_OTHER = 3;
	public final String _catalogName;
	public final String _schemaName;
	public final String _tableName;
	public final String _indexName;
	public final String _columnName;
	public final String _sortOrder;
	public final boolean _isUnique;
	public final boolean _isPrimary;
	public final int _Type;
	public final int _ordinal;
	/**
	 * Flat list that alternates a name and its value, in the layout InfoUtilities expects; it may
	 * be null.
	 */
	public final List<String> _extraInfo;
	public IndexInfo(String catalogName, String schemaName,String tableName,String indexName,String columnName,boolean isUnique,boolean isPrimary,int Type,String sortOrder,int ordinal, List<String> extraInfo)
	{
		_catalogName = catalogName;
		_schemaName = schemaName;
		_tableName = tableName;
		_indexName = indexName;
		_columnName = columnName;
		_isUnique = isUnique;
		_isPrimary = isPrimary;
		_Type = Type;
		_sortOrder = sortOrder;
		_ordinal = ordinal;
		_extraInfo = extraInfo;
	}
	/**
	 * Every core field comes from the arguments; only the extra-info list reference comes from
	 * copyFrom, so copyFrom must not be null.
	 */
	public static IndexInfo createFrom(IndexInfo copyFrom,String catalogName, String schemaName,String tableName,String indexName,String columnName,boolean isUnique,boolean isPrimary,int Type,String sortOrder,int ordinal)
	{
		return new IndexInfo(catalogName,schemaName,tableName,indexName,columnName,isUnique,isPrimary,Type,sortOrder,ordinal,copyFrom._extraInfo);
	}
	/**
	 * Keeps every core field of copyFrom and builds a new extra-info list. Keys already present
	 * (matched case-insensitively) get their values replaced, and other keys are appended.
	 */
	public static IndexInfo createFrom(IndexInfo copyFrom,Hashtable extraValues)
	{
		return new IndexInfo(copyFrom._catalogName,copyFrom._schemaName,copyFrom._tableName,copyFrom._indexName,copyFrom._columnName,copyFrom._isUnique,copyFrom._isPrimary,copyFrom._Type,copyFrom._sortOrder,copyFrom._ordinal,
			InfoUtilities.createExtraInfo(copyFrom._extraInfo,extraValues));
	}
	public String getCatalogName()
	{
		return _catalogName;
	}
	public String getSchemaName()
	{
		return _schemaName;
	}
	public String getTableName()
	{
		return _tableName;
	}
	public String getIndexName()
	{
		return _indexName;
	}
	public String getColumnName()
	{
		return _columnName;
	}
	public int getType()
	{
		return _Type;
	}
	public String getSortOrder()
	{
		return _sortOrder;
	}
	public boolean getIsUnique()
	{
		return _isUnique;
	}
	public boolean getIsprimary()
	{
		return _isPrimary;
	}
	public int getOrdinal()
	{
		return _ordinal;
	}
	@Override
	public String getExtraInfo(String valueName)
	{
		// Case-insensitive lookup that also tries the name with an "OTHER:" prefix. Returns null
		// when the list is null or no name matches.
		return InfoUtilities.getExtraInfo(_extraInfo,valueName);
	}
	@Override
	public String[] listExtraInfoNames()
	{
		// Returns the names at even positions, or an empty array when the list is null.
		return InfoUtilities.listExtraInfoNames(_extraInfo);
	}
	@Override
	public IndexInfo clone()
	{
		return new IndexInfo(_catalogName,_schemaName,_tableName,_indexName,_columnName,_isUnique,_isPrimary,_Type,_sortOrder,_ordinal,_extraInfo);
	}
}
