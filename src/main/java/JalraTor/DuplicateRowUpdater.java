/*
 * Updates existing destination rows from a source result set, running one parameterized UPDATE per
 * source row. buildUpdateSql puts the key columns into an AND-joined WHERE clause and every other
 * mapped column into SET, naming each parameter @p plus its destination column index. buildResult
 * parses that SQL, maps each parameter back to a source column, then binds values and executes row
 * by row inside a transaction, summing the rows affected. The whole run holds the JDBC
 * connection's monitor, so other code synchronized on that connection waits until it ends.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataStatement;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;

import java.util.ArrayList;
import java.util.List;

class DuplicateRowUpdater extends RowCacheTransfer
{
	// ******************************************************************************************************************
	// // Constructor
	// ******************************************************************************************************************
	
	public DuplicateRowUpdater(JdbcDataAccess connection, ILogger logger, int connectionId)
	{
		super(connection, logger, connectionId);
	}
	
	// ******************************************************************************************************************
	// // Public Methods
	// ******************************************************************************************************************
	
	/**
	 * Updates SQL
	 */
	@Override
	public BatchResult buildResult(IResultSet resultSet, SqlTable table, ColumnInfo[] columns, Integer[] sourceColumnIndexes, WriteOptions transferOptions) throws Exception
	{
		// Only successCount is filled; it sums getRowsAffected over every executed update.
		BatchResult columnMapping = new BatchResult();
		
		synchronized (connection.getJdbcConnection())
		{
			List<String> paramNames = new ArrayList<String>();
			String updateSql = buildUpdateSql(table, columns, sourceColumnIndexes);
			SqlParser parser = SqlParser.Parse(updateSql);
			QueryParameterCollection paramCollection = new QueryParameterCollection();
			
			RebuildOptions options = connection.createRebuildOptions();
			boolean rawNames = connection.getSchemaModel().rawNames;
			
			for (SqlValueExpression expr : parser.getStatement().getParameterList())
			{
				paramNames.add(expr.getParameterName());
				// With rawNames the parser's parameter name is used as is; otherwise the named
				// form for this connection's rebuild options is used.
				paramCollection.add(new QueryParameter(rawNames ? expr.getParameterName() : expr.getValueAsNamedParameter(options), null));
			}
			
			ColumnInfo[] rsColumns = resultSet.getMetadata();
			
			int[] paramToCol = new int[paramCollection.size()];
			
			// paramToCol[p] is the position c in sourceColumnIndexes whose "p" + value matches the
			// parameter name from its second character, so "@p2" matches the entry holding 2; the
			// first match wins and -1 means none.
			for (int p = 0; p < paramCollection.size(); p++)
			{
				String paramName = paramNames.get(p);
				paramToCol[p] = -1;
				
				for (int c = 0; c < sourceColumnIndexes.length; c++)
				{
					String colName = "p" + sourceColumnIndexes[c];
					
					if (StringUtils.regionMatches(paramName, 1, colName, 0))
					{
						paramToCol[p] = c;
						break;
					}
				}
			}
			
			// rsToCol[i] is the result-set position of columns[i]; the row loop reaches it through
			// sourceColumnIndexes, and a -1 there binds null instead of reading the row.
			int[] rsToCol = new int[columns.length];
			
			for (int i = 0; i < sourceColumnIndexes.length; i++)
			{
				rsToCol[i] = ColumnUtils.indexOfColumn(resultSet.getMetadata(), columns[i].getColumnName(), transferOptions.usePaging);
			}
			
			SQLQuery query = new SQLQuery(parser, 1);
			// Remembered so the finally block can restore the connection's auto-commit mode after
			// the transaction helpers may have changed it.
			boolean autoCommit = connection.getAutoCommit();
			
			try
			{
				ColumnUtils.beginTransactionIfNeeded(connection, true, transferOptions.autoCommit, logger);
				
				connection.beforeTableWrite(table, transferOptions);
				
				// One execution per source row: the same parsed query gets a fresh statement each
				// time, and both the statement and its result are closed in the finally block even
				// on failure.
				while (resultSet.next())
				{
					IDataStatement statement = null;
					IResultSet rs = null;
					
					try
					{
						StringBuilder sb = null;
						
						for (int p = 0; p < paramToCol.length; p++)
						{
							QueryParameter param = paramCollection.get(p);
							// Two-step lookup: from parameter to sourceColumnIndexes position,
							// then from that entry's destination index into rsToCol; the data type
							// comes from the destination column, not the result-set column.
							int colIndex = rsToCol[sourceColumnIndexes[paramToCol[p]]];
							ColumnInfo rsColumn = null;
							Object val = null;
							
							if (colIndex != -1)
							{
								rsColumn = rsColumns[colIndex];
								val = resultSet.getValue(colIndex);
							}
							
							param.setValue(val);
							param.setDataType(columns[sourceColumnIndexes[paramToCol[p]]].getDataType());
							
							// The parameter description is built only when a logger exists, joined
							// with commas, and logged at level 5 before execution.
							if (logger != null)
							{
								if (sb == null)
								{
									sb = new StringBuilder();
								}
								else
								{
									sb.append(", ");
								}
								
								if (rsColumn == null)
								{
									sb.append(ErrorFactory4.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[]
									{
										param.getName(), "<UNKNOWN>", "<NULL>"
									}));
								}
								else
								{
									sb.append(ErrorFactory4.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]", new Object[]
									{
										rsColumn.getColumnName(), rsColumn.getDataType(), val == null ? "<NULL>" : val
									}));
								}
							}
						}
						
						if (logger != null)
						{
							logger.log(5, LogCategory.B.withConnId(connection.getConnectionId()), ErrorFactory4.format("Prepared Parameters: {0}.", new Object[]
							{
								sb.toString()
							}));
						}
						
						statement = connection.createStatement(query);
						rs = connection.executeQuery(statement, paramCollection, 0);
						columnMapping.successCount += rs.getRowsAffected();
						
					}
					catch (Exception e)
					{
						// The failure is logged at level 2 and rethrown, which ends the loop and
						// reaches the outer catch that rolls the transaction back.
						if (logger != null)
						{
							logger.log(2, LogCategory.B.withConnId(connection.getConnectionId()), "Updating duplicate row is failed. Error:{0}", new Object[]
							{
								StringUtils3.describe(e)
							});
						}
						
						throw e;
						
					}
					finally
					{
						if (rs != null)
						{
							rs.close();
						}
						
						if (statement != null)
						{
							statement.close();
						}
					}
				}
				
				// afterTableWrite and the commit run only once every row has been updated without
				// an exception.
				connection.afterTableWrite(table, transferOptions);
				ColumnUtils.commitTransactionIfNeeded(connection, true, transferOptions.autoCommit, logger);
				
			}
			catch (Exception e)
			{
				ColumnUtils.rollbackTransactionIfNeeded(connection, true, transferOptions.autoCommit, logger, e);
				throw e;
				
			}
			finally
			{
				ColumnUtils.setAutoCommitIfDiffers(connection, autoCommit);
			}
			
			if (logger != null)
			{
				logger.log(5, LogCategory.B.withConnId(connection.getConnectionId()), "Updating duplicate row is successful. Effected Row: {0}", new Object[]
				{
					columnMapping.successCount
				});
			}
			
		}
		
		return columnMapping;
	}
	
	// ******************************************************************************************************************
	// // Protected Methods
	// ******************************************************************************************************************
	
	@Override
	protected String buildSql(SqlTable dstTable, ColumnInfo[] columns, Integer[] sourceColumnIndexes, WriteOptions transferOptions) throws Exception
	{
		// Returns null; this class builds its statement through buildUpdateSql, called from
		// buildResult.
		return null;
	}
	
	/**
	 * Builds the update SQL with parameterized key columns and value columns
	 * 
	 * @param dstTable The destination table on which update  will be performed
	 * @param columns The destination columns on which update will be performed
	 * @param sourceColumnIndexes Mapping of destination columns to source columns
	 * @return The parameterized SQL for duplicate row update
	 */
	protected String buildUpdateSql(SqlTable dstTable, ColumnInfo[] columns, Integer[] sourceColumnIndexes) throws Exception
	{
		SqlUpdateStatement query = new SqlUpdateStatement(null);
		SqlCollection<SqlGeneralColumn> columnCollection = new SqlCollection<SqlGeneralColumn>();
		SqlConditionNode conditionNode = null;
		
		// Entries equal to -1 are unmapped and skipped; any other value is an index into columns
		// and also forms the parameter name. Example: sourceColumnIndexes {2, -1, 0}, with
		// columns[0] a key, gives SET columns[2] = @p2 and WHERE columns[0] = @p0.
		for (int sourceIndex = 0; sourceIndex < sourceColumnIndexes.length; sourceIndex++)
		{
			if (sourceColumnIndexes[sourceIndex] == -1)
			{
				continue;
			}
			
			ColumnInfo column = columns[sourceColumnIndexes[sourceIndex]];
			
			if (column.getIsKey())
			{
				SqlCriteria criteria = new SqlCriteria(new SqlGeneralColumn(column.getColumnName()), ComparisonType.EQUAL, new SqlValueExpression("@p" + sourceColumnIndexes[sourceIndex]));
				
				if (conditionNode == null)
				{
					conditionNode = criteria;
				}
				else
				{
					// Each further key column wraps the existing tree, so three keys give ((k1 AND
					// k2) AND k3).
					conditionNode = new SqlCondition(conditionNode, SqlLogicalOperator.And, criteria);
				}
			}
			else
			{
				SqlGeneralColumn col = new SqlGeneralColumn(column.getColumnName(), new SqlValueExpression("@p" + sourceColumnIndexes[sourceIndex]));
				columnCollection.add(col);
			}
		}
		
		query.setColumns(columnCollection);
		query.setTable(dstTable);
		query.setCriteria(conditionNode);
		
		SqlBuilder builder = SqlBuilder.createBuilder();
		
		builder.setStatement(query);
		
		return builder.build();
	}
}
