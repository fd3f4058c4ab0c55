package cdata.sql;

import java.util.List;

/**
 * Immutable description of one schema, and the catalog that holds it.
 */
public final class SchemaInfo implements IExtraInfo
{
	private final String catalogName;
	private final String schemaName;
	private final List<String> extraInfo;
	public SchemaInfo(String catalogName, String schemaName, List<String> extraInfo)
	{
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.extraInfo = extraInfo;
	}
	/**
	 * Builds a new entry from the given names and shares only the extra-info list of copyFrom.
	 */
	public static SchemaInfo createFrom(SchemaInfo copyFrom, String catalogName, String schemaName)
	{
		return new SchemaInfo(catalogName, schemaName, copyFrom.extraInfo);
	}
	public String getCatalogName()
	{
		return catalogName;
	}
	public String getSchemaName()
	{
		return schemaName;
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
