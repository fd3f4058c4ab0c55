package JalraTor;

/**
 * Rewrites the fixed "SELECT * FROM ASYS_..." metadata queries into queries over the asys_ tables
 * that SchemaMetaQuery builds in the cache store. Tables and views share asys_tables and are told
 * apart by TableType; kinds the store keeps no rows for give an empty result of the same shape.
 */
class CacheMetaQueryBuilder
    extends SystemQueryRewriter
{
  public CacheMetaQueryBuilder(ConnectionContext connection)
  {
    super(connection);
  }

  @Override
  protected String mapQueryName(String query)
  {
    StringBuilder sb = new StringBuilder();
    if (StringUtils3.equalsIgnoreCase(TABLES_QUERY, query))
    {
      sb.append("SELECT Id, TableName, CatalogName, SchemaName FROM asys_tables");
      appendTypeFilter(sb, connection.getSettings().getTableTypes());
    }
    else if (StringUtils3.equalsIgnoreCase(VIEWS_QUERY, query))
    {
      sb.append("SELECT Id, TableName, CatalogName, SchemaName FROM asys_tables");
      appendTypeFilter(sb, connection.getSettings().getViewTypes());
    }
    else if (StringUtils3.equalsIgnoreCase(TABLE_COLUMNS_QUERY, query) || StringUtils3.equalsIgnoreCase(VIEW_COLUMNS_QUERY, query))
    {
      sb.append("SELECT Id, ParentId, ColumnName, Ordinal, IsNullable, DataType, IsDbGenerated, IsOwnedByDB, Scale FROM asys_tablecolumns");
    }
    else if (StringUtils3.equalsIgnoreCase(PROCEDURES_QUERY, query))
    {
      sb.append("SELECT Id, ProcedureName, CatalogName, SchemaName FROM asys_procedures WHERE ProcedureType = 'PROCEDURE'");
    }
    else if (StringUtils3.equalsIgnoreCase(FUNCTIONS_QUERY, query))
    {
      sb.append("SELECT Id, ProcedureName, CatalogName, SchemaName FROM asys_procedures WHERE ProcedureType = 'FUNCTION'");
    }
    else if (StringUtils3.equalsIgnoreCase(PROCEDURE_PARAMETERS_QUERY, query) || StringUtils3.equalsIgnoreCase(FUNCTION_PARAMETERS_QUERY, query))
    {
      sb.append("SELECT Id, ParentId, ParameterName, Ordinal, Direction, DataType, Scale FROM asys_procedureparameters ORDER BY Id");
    }
    else if (StringUtils3.equalsIgnoreCase(CONSTRAINTS_QUERY, query) || StringUtils3.equalsIgnoreCase(VIEW_CONSTRAINTS_QUERY, query))
    {
      sb.append("SELECT Id, TableName, ConstraintName, 0 AS IsDeferrable, 0 AS IsInitiallyDeferred, ConstraintType FROM asys_constraints");
    }
    else if (StringUtils3.equalsIgnoreCase(CHECK_CONSTRAINTS_QUERY, query))
    {
      sb.append("SELECT Id, '' AS Expression FROM asys_constraints WHERE ConstraintType = 'CHECK'");
    }
    else if (StringUtils3.equalsIgnoreCase(CONSTRAINT_COLUMNS_QUERY, query) || StringUtils3.equalsIgnoreCase(VIEW_CONSTRAINT_COLUMNS_QUERY, query))
    {
      sb.append("SELECT ConstraintId, ColumnId FROM asys_constraintcolumns");
    }
    else if (StringUtils3.equalsIgnoreCase(FOREIGN_KEY_CONSTRAINTS_QUERY, query))
    {
      sb.append("SELECT Id, '' AS UpdateRule, '' AS DeleteRule FROM asys_constraints WHERE ConstraintType = 'FOREIGN KEY'");
    }
    else if (StringUtils3.equalsIgnoreCase(FOREIGN_KEYS_QUERY, query) || StringUtils3.equalsIgnoreCase(VIEW_FOREIGN_KEYS_QUERY, query))
    {
      sb.append("SELECT Id, Ordinal, ConstraintId, FromColumnId, ToColumnId FROM asys_foreignkeys");
    }
    else
    {
      return query;
    }
    return sb.toString();
  }

  /**
   * Adds the table type filter; a null or empty list leaves every type in.
   */
  private static void appendTypeFilter(StringBuilder sb, String types)
  {
    if (!StringUtils3.isNullOrEmpty(types)) {
      sb.append(" WHERE TableType IN (").append(types).append(")");
    }
  }
}
