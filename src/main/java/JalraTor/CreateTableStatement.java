/*
 * Runs a CREATE TABLE statement on one of two paths. The normal path builds a statement through
 * the data access layer and executes it. When GenerateSchemaFiles equals OnCreate
 * (case-insensitive) and _ignore_generateschemafiles is false, the statement instead feeds the
 * table and column definitions to the CreateUserTable.rsb script. generateSchemaFiles stays false
 * until verifyPassthrough sets it, so the script path needs that check to run before
 * executeQuery3. After either path, the schema cache can be reset; a failure there is only logged.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.IResultSet;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCreateTableStatement;
import cdata.sql.SqlTable;

import java.util.List;

class CreateTableStatement extends 
		BaseStatement2 
{
	private ProcedureRunner schemaProcessor;
	private boolean generateSchemaFiles = false;
	
	@Override
	protected IResultSet executeQuery3() throws Exception
	{
		// Get the create table statement generator
		SQLQuery query = new SQLQuery(this.parser, this.resultSetType, null, null);

		IResultSet results;
		if (this.generateSchemaFiles)
		{
			results = createTableWithSchemaFile();
		}
		else
		{
			// Create the statement and perform the execute
			this.statement = createStatement3(this.getDataAccess(), query);
			results = this.getDataAccess().executeQuery(this.statement, this.parameters,
					this.executionMode);
		}
				
		// The cache reset is opt-in through ResetSchemaCacheOnDDL. An exception from it is logged
		// at level 3 and swallowed, so the CREATE still returns its results.
		if (connection.getBooleanOption(DbOptions.ResetSchemaCacheOnDDL, false))
		{
			try {
				this.resetSchemaCache();
			} catch (Exception ex) {
				connection.log(3, LogCategory.SCHEMA, "Resetting cache in CREATE TABLE statement is failed. Error: " + StringUtils3.getErrorMessage(ex));
			}
		}

		return results;
	}

	@Override
	protected void verifyPassthrough() throws Exception
	{
		super.verifyPassthrough();

		// With passthrough checks on, capability flag 1 must be present, or CREATE is refused.
		if (checkPassthrough && !connection.hasCapability(1)) {
			throw createOperationException("CreateTableStatement", "CREATE");
		}

		String config = connection.getConnectionProperty("GenerateSchemaFiles");

		boolean temp = connection.getBooleanProperty("_ignore_generateschemafiles", false);

		// For example, GenerateSchemaFiles=oncreate with the ignore property unset selects the
		// script path. Any other value, or the ignore property set to true, keeps the normal path.
		generateSchemaFiles = StringUtils3.equalsIgnoreCase("OnCreate", config) && !temp;

		// With passthrough checks on, the script path also needs capability flag 2048; otherwise
		// the call fails as a refused CREATE SCHEMA.
		if (generateSchemaFiles && checkPassthrough && !connection.hasCapability(2048)) 
		{
			throw ErrorFactory4.create("CreateTableStatement",
					"The provider does not allow the \"{0}\" operation.", new Object[] {"CREATE SCHEMA"});
		}
	}
	
	private IResultSet createTableWithSchemaFile() throws Exception
	{
		SqlCreateTableStatement statement = this.parser.getCreateTable();
		SqlCollection cols = statement.getColumnDefinitions();
		
		ProcedureRunner processor = getSchemaProcessor();
		PropertyEntry procedure = processor.resolveObject("CreateUserTable.rsb");
		// If the script cannot be resolved, nothing runs and only the empty result set below is
		// returned.
		if (procedure != null)
		{
            ResultCollector2 collector = new ResultCollector2();	
            
            OperationContext session = processor.prepareExecution(null, collector);

            // Script inputs are written to the request's input node; this cast assumes
            // prepareExecution returned an ExecutionContext2.
            RowKey context = ((ExecutionContext2) session).getRequestContext().getInputNode();
            
            SqlTable tblName = statement.getTable();
            
            context.put("CreateNotExist", statement.getCreateIfNotExists()+"");
            // A catalog or schema missing from the table name falls back to the connection's
            // current catalog or schema.
            if( StringUtils3.isNullOrEmpty(tblName.getCatalog()) ){
            	context.put("CatalogName", this.connection.getCatalogName());
            }else{
            	context.put("CatalogName", tblName.getCatalog());
            }
            
            if( StringUtils3.isNullOrEmpty(tblName.getSchema()) ){
            	context.put("SchemaName", this.connection.getSchemaName());
            }else{
            	context.put("SchemaName", tblName.getSchema());
            }
            context.put("TableName", tblName.getName());
           
            // Each column attribute goes into its own indexed entry, so index i in every
            // Column...# entry describes the same column.
            for( int i = 0; i < cols.size(); i ++)
            {
            	SqlColumnDefinition col = (SqlColumnDefinition)cols.get(i);
            	context.putAt("ColumnNames#",col.ColumnName,i);
            	context.putAt("ColumnDataTypes#",col.DataType,i);
            	context.putAt("ColumnSizes#", col.ColumnSize,i);
            	// A null scale is sent as an empty string.
            	context.putAt("ColumnScales#", (col.Scale == null) ?"":col.Scale,i);
            	context.putAt("ColumnIsKeys#",col.IsKey+"",i);
            	context.putAt("ColumnIsNulls#", col.IsNullable+"",i);
            	context.putAt("ColumnDefaults#",col.DefaultValue,i);
            	context.putAt("ColumnAutoIncrements#", col.AutoIncrement,i);
            }
            context.put("location", this.connection.getLocation());
            
            processor.runScript(session, procedure);
            
            // The script reports AffectedTables in its first result row. No rows, or a value that
            // is missing or not numeric, counts as 0.
            int affectedTables = 0;
            List rows = collector.getResults();
            if (rows.size() > 0)
            {
            	String affectedTbls = ((ResultRow) rows.get(0)).getAttribute("AffectedTables");
                affectedTables = StringUtils3.toInt(affectedTbls, 0);
            }

            if(affectedTables > 0)
            {
            	// Uses the name parts exactly as the statement wrote them, not the connection
            	// fallbacks passed to the script.
            	this.connection.clearTableCache(tblName.getCatalog(), 
            			tblName.getSchema(), tblName.getName());
            }
		}    
		ResultSetBuilder2 builder = new ResultSetBuilder2(this.connection, null);
		
		// The builder is limited to zero rows, so the caller always gets an empty result set from
		// this path.
		return builder.limitRows(0).getResultSet();
	}
	
	private ProcedureRunner getSchemaProcessor() throws Exception
	{
		// Built on first use and reused for later executions on this statement object.
		if (schemaProcessor == null)
		{
			schemaProcessor = new ProcedureRunner(this.provider, getDataAccess());
		}
		
		return schemaProcessor;
	}
}
