package cdata.sql;

import java.util.List;

/**
 * Immutable description of one column of a primary key; a key over several columns yields one
 * PrimaryKeyInfo per column, told apart by the key sequence.
 */
public final class PrimaryKeyInfo implements IExtraInfo
{
	private final short keySeq;
	private final String keyName;
	private final String catalogName;
	private final String schemaName;
	private final String tableName;
	private final String columnName;
	private final List<String> extraInfo;
	public PrimaryKeyInfo(short keySeq, String keyName, String catalogName, String schemaName, String tableName, String columnName, List<String> extraInfo)
	{
		this.keySeq = keySeq;
		this.keyName = keyName;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.columnName = columnName;
		this.extraInfo = extraInfo;
	}
	/**
	 * The 1-based place of the column within the key.
	 */
	public short getKeySeq()
	{
		return keySeq;
	}
	public String getKeyName()
	{
		return keyName;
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
	public String getColumnName()
	{
		return columnName;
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
