package cdata.sql;

import java.sql.Types;
import java.util.Hashtable;
import java.util.List;

/**
 * Immutable description of one column of a table or a result: its place, names, type and flags,
 * with extra info kept as a flat list of alternating names and values.
 */
public class ColumnInfo implements IExtraInfo
{
	protected final int ordinal;
	protected final String catalogName;
	protected final String schemaName;
	protected final String tableName;
	protected final String columnName;
	protected final int dataType;
	protected final int binaryDataType;
	protected final int columnSize;
	protected final int precision;
	protected final int scale;
	protected final String description;
	protected final String reference;
	protected final List<String> extraInfo;
	private final String tableAlias;
	private final String columnAlias;
	private final boolean isDbGenerated;
	private final boolean isOwnedByDB;
	private final boolean isHidden;
	private final boolean isNullable;
	private final boolean isReadonly;
	private final boolean isKey;
	private final boolean isAutoIncrement;
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference, List<String> extraInfo)
	{
		this.ordinal = ordinal;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
		this.dataType = dataType;
		this.binaryDataType = binaryDataType;
		this.columnSize = columnSize;
		this.precision = precision;
		this.scale = scale;
		this.isDbGenerated = isDbGenerated;
		this.isOwnedByDB = isOwnedByDB;
		this.isHidden = isHidden;
		this.isNullable = isNullable;
		this.isReadonly = isReadonly;
		this.isKey = isKey;
		this.isAutoIncrement = isAutoIncrement;
		this.description = description;
		this.reference = reference;
		this.extraInfo = extraInfo;
	}
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference, List<String> extraInfo)
	{
		this(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, dataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
	}
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String columnName, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference, List<String> extraInfo)
	{
		this(ordinal, catalogName, schemaName, tableName, null, columnName, null, dataType, binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
	}
	public ColumnInfo(int ordinal, String catalogName, String schemaName, String tableName, String columnName, int dataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference, List<String> extraInfo)
	{
		this(ordinal, catalogName, schemaName, tableName, null, columnName, null, dataType, dataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
	}
	/**
	 * A nullable column known by its names, typed and sized by the caller.
	 */
	public ColumnInfo(int ordinal, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int columnSize)
	{
		this(ordinal, null, null, tableName, tableAlias, columnName, columnAlias, dataType, dataType, columnSize, columnSize, 0, false, false, false, true, false, false, false, null, null, null);
	}
	public ColumnInfo(String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int columnSize)
	{
		this(-1, tableName, tableAlias, columnName, columnAlias, dataType, columnSize);
	}
	/**
	 * A nullable column known only by name, typed and sized by the caller.
	 */
	public ColumnInfo(String columnName, int dataType, int columnSize)
	{
		this(-1, null, null, null, null, columnName, null, dataType, dataType, columnSize, columnSize, 0, false, false, false, true, false, false, false, null, null, null);
	}
	/**
	 * A nullable varchar column known only by name and alias.
	 */
	public ColumnInfo(String columnName, String columnAlias)
	{
		this(-1, null, null, null, null, columnName, columnAlias, Types.VARCHAR, Types.VARCHAR, 255, 255, 0, false, false, false, true, false, false, false, null, null, null);
	}
	/**
	 * Copies every field of copyFrom but the ordinal; the extra-info list is shared.
	 */
	public ColumnInfo(int ordinal, ColumnInfo copyFrom)
	{
		this(ordinal, copyFrom.catalogName, copyFrom.schemaName, copyFrom.tableName, copyFrom.getTableAlias(), copyFrom.columnName, copyFrom.getColumnAlias(), copyFrom.dataType, copyFrom.binaryDataType, copyFrom.columnSize, copyFrom.precision, copyFrom.scale,
			copyFrom.isDbGenerated, copyFrom.isOwnedByDB, copyFrom.isHidden, copyFrom.isNullable, copyFrom.isReadonly, copyFrom.isKey, copyFrom.isAutoIncrement, copyFrom.description, copyFrom.reference, copyFrom.extraInfo);
	}
	/**
	 * Builds a new entry from all the given fields and shares only the extra-info list of
	 * copyFrom.
	 */
	public static ColumnInfo createFrom(ColumnInfo copyFrom, int ordinal, String catalogName, String schemaName, String tableName, String tableAlias, String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference)
	{
		return new ColumnInfo(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference, copyFrom.extraInfo);
	}
	/**
	 * Keeps every field of copyFrom and merges extraValues into a new extra-info list, replacing
	 * values under matching names.
	 */
	public static ColumnInfo createFrom(ColumnInfo copyFrom, Hashtable extraValues)
	{
		return new ColumnInfo(copyFrom.ordinal, copyFrom.catalogName, copyFrom.schemaName, copyFrom.tableName, copyFrom.getTableAlias(), copyFrom.columnName, copyFrom.getColumnAlias(), copyFrom.dataType, copyFrom.binaryDataType, copyFrom.columnSize, copyFrom.precision, copyFrom.scale,
			copyFrom.isDbGenerated, copyFrom.isOwnedByDB, copyFrom.isHidden, copyFrom.isNullable, copyFrom.isReadonly, copyFrom.isKey, copyFrom.isAutoIncrement, copyFrom.description, copyFrom.reference, InfoUtilities.createExtraInfo(copyFrom.extraInfo, extraValues));
	}
	/**
	 * A copy of copyFrom placed at the given ordinal.
	 */
	public static ColumnInfo createFrom(ColumnInfo copyFrom, int ordinal)
	{
		return new ColumnInfo(ordinal, copyFrom);
	}
	public int getOrdinal()
	{
		return ordinal;
	}
	public String getCatalogName()
	{
		return catalogName;
	}
	public String getSchemaName()
	{
		return schemaName;
	}
	public String getTableName()
	{
		return tableName;
	}
	public String getTableAlias()
	{
		return tableAlias;
	}
	public String getColumnName()
	{
		return columnName;
	}
	public String getColumnAlias()
	{
		return columnAlias;
	}
	public int getDataType()
	{
		return dataType;
	}
	/**
	 * The type name that the source reported, kept under the "SystemDataType" extra info; null
	 * when the source named none.
	 */
	public String getDataTypeName()
	{
		return getExtraInfo("SystemDataType");
	}
	public int getBinaryDataType()
	{
		return binaryDataType;
	}
	public int getColumnSize()
	{
		return columnSize;
	}
	public int getPrecision()
	{
		return precision;
	}
	public int getScale()
	{
		return scale;
	}
	public boolean getIsDbGenerated()
	{
		return isDbGenerated;
	}
	public boolean getIsOwnedByDB()
	{
		return isOwnedByDB;
	}
	public boolean getIsHidden()
	{
		return isHidden;
	}
	public boolean getIsNullable()
	{
		return isNullable;
	}
	public boolean getIsReadonly()
	{
		return isReadonly;
	}
	public boolean getIsKey()
	{
		return isKey;
	}
	public boolean getIsAutoIncrement()
	{
		return isAutoIncrement;
	}
	public String getDescription()
	{
		return description;
	}
	public String getReference()
	{
		return reference;
	}
	public List<String> getExtraInfoList()
	{
		return extraInfo;
	}
	@Override
	public String getExtraInfo(String infoName)
	{
		return InfoUtilities.getExtraInfo(extraInfo, infoName);
	}
	@Override
	public String[] listExtraInfoNames()
	{
		return InfoUtilities.listExtraInfoNames(extraInfo);
	}
	@Override
	public ColumnInfo clone()
	{
		return new ColumnInfo(ordinal, this);
	}
}
