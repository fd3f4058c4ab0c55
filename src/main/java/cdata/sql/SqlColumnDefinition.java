package cdata.sql;

import java.util.Locale;

/**
 * One column of CREATE TABLE or ALTER TABLE: its name, type as written, size and constraints.
 */
public class SqlColumnDefinition extends SqlExpression
{
	public String ColumnName;
	public String DataType;
	public String ColumnSize;
	public String Scale;
	public boolean IsKey;
	public boolean IsNullable = true;
	public boolean IsUnique;
	public String AutoIncrement;
	public String DefaultValue;
	public String COLLATE;

	/**
	 * The type in the engine's own naming: the base name in lower case, with the usual synonyms
	 * folded, so VARCHAR(20), CHARACTER VARYING and NVARCHAR are all varchar.
	 */
	public String getDataTypeAsRSBType()
	{
		if (DataType == null)
			return "varchar";
		String name = DataType.replaceAll("\\(.*$", "").trim().toLowerCase(Locale.ROOT);
		switch (name) {
			case "integer": case "int4": case "mediumint":
				return "int";
			case "int8":
				return "bigint";
			case "int2":
				return "smallint";
			case "boolean": case "bit":
				return "bool";
			case "char": case "character": case "character varying": case "nvarchar": case "nchar":
			case "text": case "ntext": case "string": case "clob": case "longvarchar":
				return "varchar";
			case "numeric": case "number": case "dec":
				return "decimal";
			case "double precision": case "float8":
				return "double";
			case "float4":
				return "real";
			case "timestamp": case "datetime2":
				return "datetime";
			case "blob": case "varbinary": case "bytea": case "image": case "longvarbinary":
				return "binary";
			default:
				return name;
		}
	}

	@Override
	public Object clone()
	{
		SqlColumnDefinition copy = new SqlColumnDefinition();
		copy.ColumnName = ColumnName;
		copy.DataType = DataType;
		copy.ColumnSize = ColumnSize;
		copy.Scale = Scale;
		copy.IsKey = IsKey;
		copy.IsNullable = IsNullable;
		copy.IsUnique = IsUnique;
		copy.AutoIncrement = AutoIncrement;
		copy.DefaultValue = DefaultValue;
		copy.COLLATE = COLLATE;
		return copy;
	}
}
