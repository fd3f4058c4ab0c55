package cdata.sql;

import java.util.List;

/**
 * Immutable description of one stored procedure or function.
 */
public final class SpInfo implements IExtraInfo
{
	private final String catalogName;
	private final String schemaName;
	private final String procedureName;
	private final String specificName;
	private final String procedureType;
	private final boolean isHidden;
	private final String description;
	private final List<String> extraInfo;
	/**
	 * The specific name tells apart overloads that share the procedure name.
	 */
	public SpInfo(String catalogName, String schemaName, String procedureName, String specificName, String procedureType, boolean isHidden, String description, List<String> extraInfo)
	{
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.procedureName = procedureName;
		this.specificName = specificName;
		this.procedureType = procedureType;
		this.isHidden = isHidden;
		this.description = description;
		this.extraInfo = extraInfo;
	}
	/**
	 * A procedure without overloads: its specific name is its name.
	 */
	public SpInfo(String catalogName, String schemaName, String procedureName, String procedureType, boolean isHidden, String description, List<String> extraInfo)
	{
		this(catalogName, schemaName, procedureName, procedureName, procedureType, isHidden, description, extraInfo);
	}
	public SpInfo(String catalogName, String schemaName, String procedureName, String procedureType, String description, List<String> extraInfo)
	{
		this(catalogName, schemaName, procedureName, procedureName, procedureType, false, description, extraInfo);
	}
	public String getCatalogName()
	{
		return catalogName;
	}
	public String getSchemaName()
	{
		return schemaName;
	}
	public String getProcedureName()
	{
		return procedureName;
	}
	public String getSpecificName()
	{
		return specificName;
	}
	public String getProcedureType()
	{
		return procedureType;
	}
	public boolean getIsHidden()
	{
		return isHidden;
	}
	public String getDescription()
	{
		return description;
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
