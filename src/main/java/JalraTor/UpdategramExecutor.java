/*
 * Executes an updategram: the statement's XML is split into sync blocks, and each block's rows
 * become SQL operations with converted parameters. A block of one row runs as its own statement.
 * Larger blocks are queued on a batch manager, which is created from the first such row and then
 * executed after every later block. Errors are gathered per block instead of stopping the run and
 * are thrown together at the end; otherwise the affected-row total is returned.
 */
package JalraTor;

import cdata.sql.IBatchOperationMgr;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlXmlStatement;

import java.util.List;

class UpdategramExecutor extends BaseStatement2
{
	
	@Override
	protected void trackQueryStart() throws Exception
	{
		
	}
	
	@Override
	protected IResultSet wrapResultSet(IResultSet resultSet) throws Exception
	{
		return resultSet;
	}
	
	@Override
	protected IResultSet executeQuery3() throws Exception
	{
		IBatchOperationMgr batchMgr = null;
		SqlXmlStatement xml = this.parser.getXml();
		SyncXmlHandler updategram = new SyncXmlHandler(xml.getXmlString());
		StringBuilder lastErr = new StringBuilder();
		int statementCount = 1;
		int recordsAffected = 0;
		
		ResultRows[] syncs = updategram.getResults();

		// EnableMultipleSyncs defaults to true, so this only fires when the property is set to a
		// false value.
		if(syncs.length > 1 && !isMultipleSyncsEnabled())
			throw ErrorFactory4.create("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.");
		
		DataTypeConverter converter = this.connection.getValueConverter();

		for(ResultRows sync : syncs)
		{
			try
			{
				// single operation
				if(sync.getRowCount() == 1) 
				{
					SqlChangeBuilder row = sync.getRow(0);
					
					SqlBuilder builder = SqlBuilder.createBuilder(this.getConnection().getDialect());
                    String sql = row.toSql(builder);
                    List<FieldValue> paramEntries = row.parameters;
                    
                    // The shared parameters collection is cleared before each operation so values
                    // from the previous row are not reused.
                    this.parameters.clear();
                    for (FieldValue param : paramEntries) 
                    {
                        int sqlType = TypeNames.getJdbcTypeCode(param.type);
                        Object converted = converter.convertToObject(param.value, sqlType, 0);
						this.parameters.add(new QueryParameter(param.name, converted));
					}
                    
                    IResultSet result = null;
                    try
					{
                    	result = executeQuery(sql, this.parameters);	
                    	// Only positive counts are added, so a result reporting zero or a negative
                    	// count leaves the total unchanged.
                    	if(result.getRowsAffected() > 0)
                    		recordsAffected += result.getRowsAffected();
					}
                    finally
					{
                    	if(result != null)
                    		result.close();
					}
				}
				// multiple operations, need to use a batch
				else 
				{
					for(int i = 0; i < sync.getRowCount(); i++) 
					{
                        SqlParser opParser = SqlParser.Parse(sync.getRow(i).toSql());

						// The manager is built from the first batched row's statement and is never
						// reset, so later multi-row blocks add to the same one.
						if(batchMgr == null) 
						{
							 batchMgr = connection.createBatchManager(opParser.getStatement());

						}
						
						List<FieldValue> params = sync.getRow(i).parameters;
                    	this.parameters.clear();
                    	for (FieldValue param : params) 
                    	{
                    		int sqlType = TypeNames.getJdbcTypeCode(param.type);
                    		Object converted = converter.convertToObject(param.value, sqlType, 0);
    						this.parameters.add(new QueryParameter(param.name, converted));
    					}
						batchMgr.addBatch(null, opParser, this.parameters);
					}
				}
		    }
		    catch (Exception e) 
		    {
		    	// A failure ends the current block but not the loop; messages are joined by the
		    	// system line separator, e.g. "Sync[2]: ..." followed by "Sync[3]: ...".
		    	if(lastErr.length() > 0)
		    		lastErr.append(StringUtils3.getSystemProperty("line.separator", "\r\n"));
		    	lastErr.append("Sync[" + statementCount + "]: " + StringUtils3.toMessage(e));
		    }
		    
			// Runs after every block once a batch manager exists, including after single-row
			// blocks. A row's count is added only when getBatchError reports no error for it.
			if(batchMgr != null) 
			{
				int[] batchResults = batchMgr.executeBatch();
				if(null != batchResults) 
				{
					for (int count = 0; count < batchResults.length; count++) 
					{
						Exception ex = batchMgr.getBatchError(count);
						if(null == ex)
							recordsAffected += batchResults[count];
						else
						{
							if(lastErr.length() > 0)
								lastErr.append(StringUtils3.getSystemProperty("line.separator", "\r\n"));
							lastErr.append("Sync[" + statementCount + "]: " + StringUtils3.toMessage(ex));
						}
						
					}
				}
				
			}
			
			statementCount++;
		}
		
		// if there was an error throw it here
		if(lastErr.length() > 0)
			throw ErrorFactory4.create("ExecutionException", "Updategrams error: {0}", lastErr.toString());
		
		return new ResultSetBuilder2(connection, null).limitRows(recordsAffected).getResultSet();
	}
	
	private IResultSet executeQuery(String sql, QueryParameterCollection parameters) throws Exception 
	{
		BaseStatement2 statement = new SqlStatementFactory().createStatement(connection, 1, sql);
        return statement.execute(parameters);
	}

	private Boolean isMultipleSyncsEnabled() throws ConnectorException
	{
	    boolean result = true;
	    
	    // Absent or empty means enabled; any other value goes through parseBoolean with false as
	    // the fallback.
	    String value = connection.getConnectionProperty("enablemultiplesyncs");
	    if (value != null && value.length() > 0)
	        result = StringUtils3.parseBoolean(value, false);
	    
	    return result;
	}
}
