/*
 * Maps a system table name to a new metadata table instance, gives it the caller's settings and
 * initializes it. The name is compared ignoring case against a fixed set of sys_ names, two of
 * which, sys_connection_properties and sys_connection_props, produce the same table type; any
 * other name raises a ConnectorException.
 */
package JalraTor;

// supply a system table object
class SystemTableFactory 
{
   
   public SystemTableFactory()
   {
   }
   
   /**
    * Returns a new instance on every call; nothing is cached between calls.
    */
   public AbstractMetaTable createSystemTable(String catalog, String schema, String tableName, ResolverSettings settings) throws Exception
   {
      AbstractMetaTable newTable = null;
      // Only tableName decides the result; catalog and schema are accepted but never consulted, so
      // "SYS_TABLES" under any catalog yields a SysTablesView.
      if (StringUtils3.equalsIgnoreCase("sys_catalogs", tableName))
          newTable = new SysCatalogsTable();
      else if (StringUtils3.equalsIgnoreCase("sys_schemas", tableName))
          newTable = new SysSchemasTable();
      else if(StringUtils3.equalsIgnoreCase("sys_tables", tableName))
          newTable = new SysTablesView();
      else if (StringUtils3.equalsIgnoreCase("sys_procedures", tableName))
          newTable = new ProcedureTable2();
      else if (StringUtils3.equalsIgnoreCase("sys_functions", tableName))
          newTable = new FunctionsMetadataTable();
      else if(StringUtils3.equalsIgnoreCase("sys_tablecolumns", tableName))
          newTable = new SysTableColumnsTable();
   else if(StringUtils3.equalsIgnoreCase("sys_keycolumns", tableName))
      newTable = new SysKeyColumnsTable();
   else if(StringUtils3.equalsIgnoreCase("sys_primarykeys", tableName))
      newTable = new SysPrimaryKeysTable();
   else if(StringUtils3.equalsIgnoreCase("sys_foreignkeys", tableName))
      newTable = new ForeignKeysTable();
   else if(StringUtils3.equalsIgnoreCase("sys_procedureparameters", tableName))
      newTable = new ProcedureParametersTable();
   else if(StringUtils3.equalsIgnoreCase("sys_functionparameters", tableName))
      newTable = new SysFunctionParametersTable();
   else if(StringUtils3.equalsIgnoreCase("sys_indexes", tableName))
      newTable = new SysIndexesTable();
   else if(StringUtils3.equalsIgnoreCase("sys_connection_properties", tableName) || StringUtils3.equalsIgnoreCase("sys_connection_props", tableName))
      newTable = new ConnectionPropsTable();
   else if(StringUtils3.equalsIgnoreCase("sys_tableTypes", tableName))
      newTable = new TableTypesTable();
   else if(StringUtils3.equalsIgnoreCase("sys_sqlinfo", tableName))
      newTable=new SqlInfoTable();
   else if(StringUtils3.equalsIgnoreCase("sys_querystats", tableName))
      newTable = new QueryStatsTable();
   else if(StringUtils3.equalsIgnoreCase("sys_syncstatus", tableName))
      newTable = new SyncStatusTable();
   else if(StringUtils3.equalsIgnoreCase("sys_identity", tableName))
      newTable = new IdentityTable();
   else if (StringUtils3.equalsIgnoreCase("sys_options", tableName))
      newTable = new SysOptionsTable();
    else if (StringUtils3.equalsIgnoreCase("sys_information", tableName))
        newTable = new SysInformationTable();
    else if(StringUtils3.equalsIgnoreCase("sys_schema_files", tableName))
      newTable = new SysSchemaFilesTable();
    else if(StringUtils3.equalsIgnoreCase("sys_connection_hierarchy", tableName))
      newTable = new ConnectionHierarchyTable();
    else if(StringUtils3.equalsIgnoreCase("sys_lastresultinfo", tableName))
      newTable = new LastResultInfoTable();
   else
   {
	    // The message is formatted with the requested name, e.g. "The table [sys_foo] does not
	    // exist.", and no instance is created.
	    throw new ConnectorException("", ErrorFactory4.formatMessage("The table [{0}] does not exist.", new Object[]{tableName}));
   }
   // Settings are set before initialize() is called, and the instance is returned only after both
   // steps complete; an exception from either propagates to the caller.
   newTable.setSettings(settings);
   newTable.initialize();
   return newTable;
   }
}
