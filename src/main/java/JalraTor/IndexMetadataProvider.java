/*
 * Reports a table's key columns as index rows. It reads the connection and the catalog, schema and
 * table names from the operation context and lists the table's columns. For each key column it
 * puts one set of index fields into the context and commits it as a row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;

public class IndexMetadataProvider implements Transformer
{
	private OperationContext context;
	private ConnectionContext connection;

	@Override
	public String getDescription()
	{
		return null;
	}

	@Override
	public void execute(OperationContext context) throws ConnectorException
	{
		this.context = context;
		this.connection = (ConnectionContext)context.readValue("connection");
		IDataStatement stmt = null;
		IResultSet rs = null;

		String catalog = this.context.getStringValue("catalogName");
		String schema = this.context.getStringValue("schemaName");
		String table = this.context.getStringValue("tableName");

		try
		{
			ColumnInfoOptions options = new ColumnInfoOptions();
			// Each key column becomes its own unique index row with IndexType "3"; non-key columns
			// are skipped, so a table without keys yields no rows.
			for (ColumnInfo i : connection.getColumns(catalog, schema, table, options))
			{
				if (i.getIsKey())
				{
					context.putString("IndexName", ConnectionStringParser.getIndexName(i));
					context.putString("ColumnName", i.getColumnName());
					context.putString("BaseCatalogName", i.getCatalogName());
					context.putString("BaseSchemaName", i.getSchemaName());
					context.putString("TableName", i.getTableName());
					context.putString("IsKey", "true");
					context.putString("IsUnique", "true");
					context.putString("IndexType", "3");
					context.commit();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from getColumns, is rethrown as a ConnectorException with
			// source "Core" and the original as cause.
			throw new ConnectorException("Core", StringUtils3.getErrorMessage(e), e);
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
				}
				catch (Exception ex)
				{
				}
			}
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
}
