package cdata.sql;

import java.util.List;

/**
 * Immutable description of one table or view: where it stands, its type, its properties and
 * remark, and whether it is hidden from listings.
 */
public final class TableInfo implements IExtraInfo
{
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String tableType;
	private final String properties;
	private final String remark;
	private final boolean isHidden;
	private final List<String> extraInfo;
	public TableInfo(String catalogName, String schemaName, String tableName, String tableType, String properties, String remark, boolean isHidden, List<String> extraInfo)
	{
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.tableType = tableType;
		this.properties = properties;
		this.remark = remark;
		this.isHidden = isHidden;
		this.extraInfo = extraInfo;
	}
	/**
	 * Builds a new entry from all the given fields and shares only the extra-info list of
	 * copyFrom.
	 */
	public static TableInfo createFrom(TableInfo copyFrom, String catalogName, String schemaName, String tableName, String tableType, String properties, String remark, boolean isHidden)
	{
		return new TableInfo(catalogName, schemaName, tableName, tableType, properties, remark, isHidden, copyFrom.extraInfo);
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
	public String getTableType()
	{
		return tableType;
	}
	public String getProperties()
	{
		return properties;
	}
	public String getRemark()
	{
		return remark;
	}
	public boolean getIsHidden()
	{
		return isHidden;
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
}
