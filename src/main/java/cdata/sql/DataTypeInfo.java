package cdata.sql;

/**
 * One data type that a source supports, described by the columns of the ODBC type list; the
 * boxed fields are null where the column does not apply to the type.
 */
public class DataTypeInfo
{
	public final String TypeName;
	public final int DataType;
	public final int ColumnSize;
	public final String LiteralPrefix;
	public final String LiteralSuffix;
	public final String CreateParams;
	public final int Nullable;
	public final boolean CaseSensitive;
	public final int Searchable;
	public final Boolean UnsignedAttribute;
	public final boolean FixedPrecScale;
	public final Boolean AutoUniqueValue;
	public final String LocalTypeName;
	public final Integer MinimumScale;
	public final Integer MaximumScale;
	public final Integer SqlDatetimeSub;
	public final Integer NumPrecRadix;
	public DataTypeInfo(String typeName, int dataType, int columnSize, String literalPrefix, String literalSuffix, String createParams, int nullable, boolean caseSensitive, int searchable, Boolean unsignedAttribute, boolean fixedPrecScale, Boolean autoUniqueValue, String localTypeName, Integer minimumScale, Integer maximumScale, Integer sqlDatetimeSub, Integer numPrecRadix)
	{
		TypeName = typeName;
		DataType = dataType;
		ColumnSize = columnSize;
		LiteralPrefix = literalPrefix;
		LiteralSuffix = literalSuffix;
		CreateParams = createParams;
		Nullable = nullable;
		CaseSensitive = caseSensitive;
		Searchable = searchable;
		UnsignedAttribute = unsignedAttribute;
		FixedPrecScale = fixedPrecScale;
		AutoUniqueValue = autoUniqueValue;
		LocalTypeName = localTypeName;
		MinimumScale = minimumScale;
		MaximumScale = maximumScale;
		SqlDatetimeSub = sqlDatetimeSub;
		NumPrecRadix = numPrecRadix;
	}
}
