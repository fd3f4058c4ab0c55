/*
 * Builds a Redshift column definition: the quoted name, then either the plain data type or an
 * IDENTITY(1,1) integer type when auto-increment is set, then an optional DEFAULT clause.
 */
package JalraTor;

import cdata.sql.DialectUtilities;
import cdata.sql.SqlColumnDefinition;

public class RedshiftDialect extends PostgreSqlDialect {

	@Override
	public String buildColumnDefinition(SqlColumnDefinition col)
			throws Exception {

		StringBuilder sb = new StringBuilder();
		
		sb.append(buildOptions.quoteIdentifierWithDot(encodeIdentifier(col.ColumnName, "\"", "\"")));

		if (StringUtils3.isNullOrEmpty(col.AutoIncrement))
			sb.append(" ").append(DialectUtilities.appendDataType(col.DataType, col.ColumnSize, col.Scale));
		else {
			// Only integer or bigint, in any case, can auto-increment. Example: bigint yields "
			// BIGINT IDENTITY(1,1)". Column size and scale are not used on this path.
			if (StringUtils3.equalsIgnoreCase(col.DataType, "integer"))
				sb.append(" INTEGER IDENTITY(1,1)");
			else if (StringUtils3.equalsIgnoreCase(col.DataType, "bigint"))
				sb.append(" BIGINT IDENTITY(1,1)");
			else
				throw new ConnectorException("RedshiftDialect", 
						"The datatype " + "\"" + col.DataType + "\"" + " does not support auto increment.");
		}
		
		if (!StringUtils3.isNullOrEmpty(col.DefaultValue))
			sb.append(" DEFAULT ").append(col.DefaultValue);

		return sb.toString();
	}
}
