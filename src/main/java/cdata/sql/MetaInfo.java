package cdata.sql;

import java.util.List;

/**
 * A ColumnInfo that also carries a table alias and a column alias. One createFrom builds it from
 * any ColumnInfo with a new ordinal, new names and aliases, and a freshly copied extra-info list.
 * The other copies a MetaInfo under a case rule. clone and the case-rule copy pass the same
 * extraInfo list along rather than copying it.
 */
public class MetaInfo extends ColumnInfo
{
	private String tableAlias;
	private String columnAlias;
	public MetaInfo(int ordinal, String catalogName, String schemaName, String tableName, String tableAlias,String columnName, String columnAlias, int dataType, int binaryDataType, int columnSize, int precision, int scale, boolean isDbGenerated, boolean isOwnedByDB, boolean isHidden, boolean isNullable, boolean isReadonly, boolean isKey, boolean isAutoIncrement, String description, String reference, List<String> extraInfo)
	{
		super(ordinal, catalogName, schemaName, tableName, columnName, dataType, binaryDataType, columnSize, precision, scale, isDbGenerated, isOwnedByDB, isHidden, isNullable, isReadonly, isKey, isAutoIncrement, description, reference, extraInfo);
		this.tableAlias = tableAlias;
		this.columnAlias = columnAlias;
	}
	/**
	 * Catalog, schema, data type, sizes, flags, description and reference come from copyFrom. The
	 * arguments replace its table and column names. copyFrom must not be null.
	 */
	public static MetaInfo createFrom(int ordinal,String tableName,String tableAlias,String columnName,String columnAlias,ColumnInfo copyFrom)
	{
		return new MetaInfo(ordinal,copyFrom.getCatalogName(),copyFrom.getSchemaName(),tableName,tableAlias,columnName,columnAlias,copyFrom.getDataType(),copyFrom.getBinaryDataType(),copyFrom.getColumnSize(),
			copyFrom.getPrecision(),copyFrom.getScale(),copyFrom.getIsDbGenerated(),copyFrom.getIsOwnedByDB(),copyFrom.getIsHidden(),copyFrom.getIsNullable(),copyFrom.getIsReadonly(),copyFrom.getIsKey(),
			copyFrom.getIsAutoIncrement(),copyFrom.getDescription(),copyFrom.getReference(),InfoUtilities.cloneExtraInfo(copyFrom));
	}
	/**
	 * A null source returns null. caseRule 0 returns a clone; any other value is tested only for
	 * bit 1.
	 */
	public static MetaInfo createFrom(MetaInfo copyFrom, int caseRule)
	{
		if(copyFrom == null)
		{
			return null;
		}
		if(caseRule == 0)
		{
			return (MetaInfo)copyFrom.clone();
		}
		String catalogName = null;
		String schemaName = null;
		String tableName = null;
		String tableAlias = null;
		String columnName = null;
		String columnAlias = null;
		// bit 1: upper-case all names
		if((caseRule & 1) > 0)
		{
			catalogName = copyFrom.getCatalogName();
			schemaName = copyFrom.getSchemaName();
			tableName = copyFrom.getTableName();
			tableAlias = copyFrom.getTableAlias();
			columnName = copyFrom.getColumnName();
			columnAlias = copyFrom.getColumnAlias();
			// Each name is null-checked separately, so a missing name stays null. Example: table
			// orders with alias o becomes ORDERS and O.
			if(catalogName != null)
			{
				catalogName = catalogName.toUpperCase();
			}
			if(schemaName != null)
			{
				schemaName = schemaName.toUpperCase();
			}
			if(tableName != null)
			{
				tableName = tableName.toUpperCase();
			}
			if(tableAlias != null)
			{
				tableAlias = tableAlias.toUpperCase();
			}
			if(columnName != null)
			{
				columnName = columnName.toUpperCase();
			}
			if(columnAlias != null)
			{
				columnAlias = columnAlias.toUpperCase();
			}
		}
		// Reads the inherited fields directly and the flags through getters; the extraInfo list is
		// shared with copyFrom.
		return new MetaInfo(copyFrom.ordinal,catalogName,schemaName,tableName,tableAlias,columnName,columnAlias,copyFrom.dataType,copyFrom.binaryDataType,copyFrom.columnSize,
			copyFrom.precision,copyFrom.scale,copyFrom.getIsDbGenerated(),copyFrom.getIsOwnedByDB(),copyFrom.getIsHidden(),copyFrom.getIsNullable(),copyFrom.getIsReadonly(),copyFrom.getIsKey(),
			copyFrom.getIsAutoIncrement(),copyFrom.description,copyFrom.reference,copyFrom.extraInfo);
	}
	@Override
	public String getTableAlias()
	{
		return tableAlias;
	}
	@Override
	public String getColumnAlias()
	{
		return columnAlias;
	}
	/**
	 * Declared to return ColumnInfo, so createFrom casts the result back to MetaInfo. The
	 * extraInfo list is shared, not copied.
	 */
	@Override
	public ColumnInfo clone()
	{
		return new MetaInfo(ordinal, catalogName, schemaName, tableName, tableAlias, columnName, columnAlias, dataType, binaryDataType, columnSize, precision, scale, getIsDbGenerated(), getIsOwnedByDB(), getIsHidden(), getIsNullable(), getIsReadonly(), getIsKey(), getIsAutoIncrement() ,description,reference,extraInfo);
	}
}
