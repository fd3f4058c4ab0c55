/*
 * Builds a named PRIMARY KEY table constraint for a SQLite rebuild from the key columns, quoting
 * names through its RebuildOptions.
 */
package JalraTor;

import cdata.sql.Dialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlTable;

class SqliteRebuildDialect extends Dialect
{
	private RebuildOptions options;
	private SqlTable table;

	public SqliteRebuildDialect(RebuildOptions options)
	{
		// Null options fall back to RebuildOptions.SQLite; either source is cloned before use.
		if (options == null)
		{
			this.options = RebuildOptions.SQLite.clone();
		}
		else
		{
			this.options = options.clone();
		}
	}
	
	/**
	 * Call before buildTableConstraint so the table's full name goes into the constraint name;
	 * otherwise an empty name is hashed.
	 */
	public void setTable(SqlTable table)
	{
		this.table = table;
	}

	@Override
	public String buildTableConstraint(SqlCollection<SqlColumnDefinition> keyColumnInfo) throws Exception 
	{
		StringBuilder primaryKeyBuilder = new StringBuilder();
		for(SqlColumnDefinition keyColumn : keyColumnInfo)
		{
			if(keyColumn.IsKey)
			{
				if(primaryKeyBuilder.length() > 0)
				{
					primaryKeyBuilder.append(", ");
				}
				primaryKeyBuilder.append(options.quoteIdentifier(keyColumn.ColumnName));
			}
		}

		if(primaryKeyBuilder.length() > 0)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CONSTRAINT pk_");
			// The name is pk_, then 8 chars of hashHex over table name and key list, then _, then
			// 8 chars of a new unique id, so repeat calls give different names.
			builder.append(StringUtils3.hashHex((table != null ? table.getFullName() : "") + "_" + primaryKeyBuilder.toString()).substring(0, 8)).append("_").append(StringUtils3.createUniqueId().substring(0, 8));
			builder.append(" PRIMARY KEY(").append(primaryKeyBuilder.toString()).append(")");
			return builder.toString();
		}
		
		// Null when no column is a key.
		return null;
	}	
}
