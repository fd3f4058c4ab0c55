package cdata.sql;

import java.util.List;

/**
 * Immutable description of one parameter of a stored procedure or function; the parameter type
 * is its direction, as the source's metadata reports it.
 */
public final class SpParameterInfo implements IExtraInfo
{
	private final int ordinal;
	private final String id;
	private final String catalogName;
	private final String schemaName;
	private final String procedureName;
	private final String specificName;
	private final String parameterName;
	private final int paramType;
	private final int dataType;
	private final int columnSize;
	private final int precision;
	private final int scale;
	private final boolean isNullable;
	private final boolean isRequired;
	private final String dataTypeName;
	private final String description;
	private final List<String> extraInfo;
	public SpParameterInfo(int ordinal, String id, String catalogName, String schemaName, String procedureName, String specificName, String parameterName, int paramType, int dataType, int columnSize, int precision, int scale, boolean isNullable, boolean isRequired, String dataTypeName, String description, List<String> extraInfo)
	{
		this.ordinal = ordinal;
		this.id = id;
		this.catalogName = catalogName;
		this.schemaName = schemaName;
		this.procedureName = procedureName;
		this.specificName = specificName;
		this.parameterName = parameterName;
		this.paramType = paramType;
		this.dataType = dataType;
		this.columnSize = columnSize;
		this.precision = precision;
		this.scale = scale;
		this.isNullable = isNullable;
		this.isRequired = isRequired;
		this.dataTypeName = dataTypeName;
		this.description = description;
		this.extraInfo = extraInfo;
	}
	/**
	 * A parameter of a procedure without overloads: the specific name is the procedure name.
	 */
	public SpParameterInfo(int ordinal, String id, String catalogName, String schemaName, String procedureName, String parameterName, int paramType, int dataType, int columnSize, int precision, int scale, boolean isNullable, boolean isRequired, String dataTypeName, String description, List<String> extraInfo)
	{
		this(ordinal, id, catalogName, schemaName, procedureName, procedureName, parameterName, paramType, dataType, columnSize, precision, scale, isNullable, isRequired, dataTypeName, description, extraInfo);
	}
	public int getOrdinal()
	{
		return ordinal;
	}
	public String getId()
	{
		return id;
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
	public String getParameterName()
	{
		return parameterName;
	}
	public int getParamType()
	{
		return paramType;
	}
	public int getDataType()
	{
		return dataType;
	}
	public String getDataTypeName()
	{
		return dataTypeName;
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
	public boolean getIsNullable()
	{
		return isNullable;
	}
	public boolean getIsRequired()
	{
		return isRequired;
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
