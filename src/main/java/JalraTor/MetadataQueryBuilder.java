/*
 * Turns fixed placeholder queries of the form SELECT * FROM ASYS_... into SQL over the sys_*
 * tables, producing rows with linked identifiers such as Id, ParentId, ConstraintId and
 * FromColumnId. mapQueryName compares the whole incoming text, ignoring case, against each
 * placeholder and returns the input untouched when none matches. The table and view branches read
 * type lists from the inherited connection settings and insert them into IN filters. Two helpers
 * build the identifier expressions, so ids built from the same parts in different queries match
 * each other.
 */
package JalraTor;

class MetadataQueryBuilder
    extends SystemQueryRewriter
{
  public MetadataQueryBuilder(ConnectionContext connectionContext)
  {
    super(connectionContext);
  }
  
  /**
   * Matching is on the entire string, so a placeholder with extra text or whitespace falls through
   * and is returned as given.
   */
  @Override
  protected String mapQueryName(String queryName)
  {
    // Stays empty when no branch matches; the length check at the end uses that to decide what to
    // return.
    StringBuilder sql = new StringBuilder();
    if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_TABLES", queryName))
    {
      // Id is the bracketed catalog, schema and table, e.g. [db][dbo][Orders]; column rows later
      // use the same three parts as their ParentId.
      sql.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
      sql.append(", TableName, CatalogName, SchemaName");
      sql.append("  FROM sys_tables");
      // The type list replaces queryName, which is no longer needed once this branch has been
      // chosen.
      queryName = connection.getSettings().getTableTypes();
      // The list goes through mapQueryName again; unless it equals a placeholder it matches no
      // branch and comes back unchanged, built with its own empty builder.
      queryName = mapQueryName(queryName);
      if (!StringUtils3.isNullOrEmpty(queryName)) {
        // The setting is inserted verbatim, so it must already be SQL list content such as quoted
        // type names separated by commas; an empty list leaves sys_tables unfiltered.
        sql.append(" WHERE TableType IN (").append(queryName).append(")");
      }
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWS", queryName))
    {
      sql.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
      sql.append(", TableName, CatalogName, SchemaName");
      sql.append("  FROM sys_tables");
      // Same query as the tables branch; only the type list differs, taken from the view-type
      // setting.
      queryName = connection.getSettings().getViewTypes();
      queryName = mapQueryName(queryName);
      if (!StringUtils3.isNullOrEmpty(queryName)) {
        sql.append(" WHERE TableType IN (").append(queryName).append(")");
      }
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_TABLECOLUMNS", queryName)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCOLUMNS", queryName)))
    {
      // Both placeholders get the same query with no type filter, so each returns every row of
      // sys_tablecolumns.
      sql.append("SELECT ");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "Id")).append(",");
      // ParentId uses the same parts as the table Id, so each column row points at its table row.
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "ParentId")).append(",");
      sql.append("ColumnName, Ordinal,\n");
      sql.append("  CASE \n");
      // A column that is both key and read-only is reported as not nullable and, below, as
      // identity; otherwise the boolean IsNullable becomes 1 or 0.
      sql.append("    WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 0\n");
      sql.append("    ELSE (CASE WHEN IsNullable THEN 1 ELSE 0 END)\n");
      sql.append("  END AS IsNullable,\n");
      // _EF_DATA_TYPE_ and _EF_GET_SCALE_ are written into the SQL as text and resolved by
      // whatever engine runs it.
      sql.append("  _EF_DATA_TYPE_(DataType) as DataType,(CASE WHEN IsGeneratedColumn THEN 1 ELSE 0 END) AS IsDbGenerated, (CASE WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 1 ELSE 0 END) as IsIdentity,\n");
      // Values with no source column are filled with constant NULL, '' or 0 to complete the row.
      sql.append("  NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n");
      sql.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, '' as CollationCatalog, \n");
      sql.append("  '' as CollationSchema, '' as CollationName, \n");
      sql.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
      sql.append("  '' as CharacterSetName, 0 as IsMultiSet\n");
      sql.append("FROM sys_tablecolumns ");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDURES", queryName))
    {
      // Id is [catalog][schema][procedure], built the same way as table ids.
      sql.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
      sql.append("ProcedureName, CatalogName, SchemaName");
      sql.append(" FROM sys_procedures");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONS", queryName))
    {
      // Only rows with ProcedureType 'FUNCTION' are kept; catalog and schema come out as ''
      // although Id still includes them, and all return details are constants.
      sql.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
      sql.append("ProcedureName, '' as CatalogName, '' as SchemaName,\n");
      sql.append("  'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n");
      sql.append("  0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n");
      sql.append("  '' as ReturnCollationSchema, '' as ReturnCollationName,\n");
      sql.append("  '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n");
      sql.append("  '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, 0 as IsAggregate, \n");
      sql.append("  0 as IsBuiltIn, 0 as IsNiladic\n");
      sql.append("FROM sys_procedures WHERE ProcedureType = 'FUNCTION'");
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDUREPARAMETERS", queryName)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONPARAMETERS", queryName)))
    {
      // Procedure and function parameters share one query with no FUNCTION filter, so both
      // placeholders return every parameter.
      sql.append("SELECT ");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName", "ColumnName" }, "Id")).append(",");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "ParentId")).append(",");
      sql.append(" ColumnName as ParameterName, Ordinal, \n");
      // Direction 1 becomes 'IN' and any other value 'INOUT'; the same mapping is repeated as
      // Mode.
      sql.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Direction, _EF_DATA_TYPE_(DataType) as DataType,\n");
      sql.append("  NULL as MaxLength, NULL as DateTimePrecision,\n");
      sql.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, ''as CollationCatalog, \n");
      sql.append("  '' as CollationSchema, '' as CollationName, \n");
      sql.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
      sql.append("  '' as CharacterSetName, 0 as IsMultiSet,\n");
      sql.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Mode, NULL as [Default]\n");
      sql.append("FROM sys_procedureparameters ");
      sql.append(" ORDER BY Id");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTS", queryName))
    {
      // Primary keys yield one row per key column, with Id built by joinColumns, e.g. 'pk',
      // Orders, OrderId gives pk_Orders_OrderId; the same expression names the constraint.
      sql.append("SELECT ").append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "Id")).append(",");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "TableName")).append(",");
      sql.append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "ConstraintName")).append(",");
      sql.append("0 as IsDeferrable,");
      sql.append("0 as IsInitiallyDeferred,");
      sql.append("'PRIMARY KEY' AS ConstraintType");
      sql.append(" FROM sys_primarykeys");
      // UNION adds foreign keys, using ForeignKeyName as both Id and name, and drops duplicate
      // rows, so a foreign key over several columns collapses to one row because its rows are
      // identical.
      sql.append(" UNION SELECT ");
      sql.append("ForeignKeyName AS Id,");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "TableName")).append(",");
      sql.append("ForeignKeyName AS ConstraintName,");
      sql.append("0 as IsDeferrable,");
      sql.append("0 as IsInitiallyDeferred,");
      sql.append("'FOREIGN KEY' AS ConstraintType");
      // Only FOREIGNKEY_TYPE_IMPORT rows are read here and in every foreign-key query below.
      sql.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CHECKCONSTRAINTS", queryName))
    {
      // WHERE 0 = 1 returns no rows but keeps the id and Expression columns.
      sql.append("SELECT '' as id, '' as Expression FROM sys_primarykeys WHERE 0 = 1");
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", queryName)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", queryName)))
    {
      sql.append("SELECT ");
      // ConstraintId repeats the Id expressions of the constraints query, so each column row links
      // to its constraint.
      sql.append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "ConstraintId")).append(",");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ColumnId"));
      sql.append(" FROM sys_primarykeys");
      sql.append(" UNION SELECT ");
      sql.append("ForeignKeyName AS ConstraintId,");
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ColumnId"));
      sql.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", queryName))
    {
      sql.append("SELECT ");
      sql.append("ForeignKeyName AS Id,");
      // Update and delete rules are reported as empty strings.
      sql.append("'' as UpdateRule, '' as DeleteRule");
      sql.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYS", queryName))
    {
      sql.append("SELECT ");
      sql.append("ForeignKeyName AS Id,");
      // _ROW_NUMBER_() is passed through as text for the executing engine to number the rows.
      sql.append("_ROW_NUMBER_() as Ordinal,");
      sql.append("ForeignKeyName AS ConstraintId,");
      // Both ends use the four-part bracket form of a column Id, so FromColumnId and ToColumnId
      // line up with column rows.
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "FromColumnId")).append(",");
      sql.append(bracketColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "ToColumnId"));
      sql.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTS", queryName))
    {
      // Each half is parenthesised and joined to sys_tables on catalog, schema and table so that
      // it can be limited to view types.
      sql.append("(SELECT ");
      // The c. prefixes are needed because both joined tables have CatalogName, SchemaName and
      // TableName.
      sql.append(joinColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, "Id")).append(",");
      sql.append(bracketColumns(new String[] { "c.CatalogName", "c.SchemaName", "c.TableName" }, "TableName")).append(",");
      sql.append(joinColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, "ConstraintName")).append(",");
      sql.append("0 as IsDeferrable,");
      sql.append("0 as IsInitiallyDeferred,");
      sql.append("'PRIMARY KEY' AS ConstraintType");
      sql.append(" FROM sys_primarykeys c INNER JOIN sys_tables  t\n");
      sql.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName");
      // Both halves of the UNION reuse this one mapped view-type list. queryName keeps it until
      // the second filter below.
      queryName = connection.getSettings().getViewTypes();
      queryName = mapQueryName(queryName);
      if (!StringUtils3.isNullOrEmpty(queryName)) {
        // In this half the filter extends the ON condition, since there is no WHERE; for an inner
        // join that still keeps only matching rows.
        sql.append(" AND t.TableType IN (").append(queryName).append(")");
      }
      sql.append(")");
      sql.append(" UNION (SELECT ");
      sql.append(" ForeignKeyName AS Id,");
      sql.append(bracketColumns(new String[] { "c.CatalogName", "c.SchemaName", "c.TableName" }, "TableName")).append(",");
      sql.append("ForeignKeyName AS ConstraintName,");
      sql.append("0 as IsDeferrable,");
      sql.append("0 as IsInitiallyDeferred,");
      sql.append("'FOREIGN KEY' AS ConstraintType");
      sql.append(" FROM sys_foreignkeys c INNER JOIN sys_tables  t\n");
      sql.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
      // The second half reuses the mapped list; when it is empty neither half is filtered.
      if (!StringUtils3.isNullOrEmpty(queryName)) {
        sql.append(" AND t.TableType IN (").append(queryName).append(")");
      }
      sql.append(")");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWFOREIGNKEYS", queryName))
    {
      // There is no join to sys_tables, so these rows are not limited to view types and are the
      // same as the foreign-keys query.
      sql.append("SELECT ");
      sql.append("ForeignKeyName AS Id,");
      sql.append("_ROW_NUMBER_() AS Ordinal,");
      sql.append("ForeignKeyName AS ConstraintId,");
      // The column-id aliases match the foreign-keys query: here the
      // referencing column is FromColumnId.
      sql.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "FromColumnId")).append(",");
      sql.append(bracketColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "ToColumnId"));
      sql.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    if (sql.length() == 0) {
      // Unmatched input, including a type list passed in by the recursive calls, is returned as
      // is.
      return queryName;
    }
    return sql.toString();
  }
  
  /**
   * Joins raw SQL expressions with '_' and removes every '__', so an empty part drops both
   * separators around it: 'pk', '', 'Id' gives pk__Id, then pkId; a value that itself contains
   * '__' loses it too. The alias is added unless it is null or empty.
   */
  private static String joinColumns(String[] expressions, String alias)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("REPLACE(CONCAT(");
    for (int i = 0; i < expressions.length; i++)
    {
      if (i != 0) {
        sql.append(", '_' ,");
      }
      sql.append(expressions[i]);
    }
    sql.append("), '__', '')");
    if (!StringUtils3.isNullOrEmpty(alias)) {
      sql.append(" AS ").append(alias);
    }
    return sql.toString();
  }
  
  /**
   * Wraps each part in brackets, e.g. db, '', Orders gives [db][][Orders], then removes each '[]'
   * so empty parts vanish, leaving [db][Orders]; when all parts are empty the result is ''.
   */
  private static String bracketColumns(String[] expressions, String alias)
  {
    StringBuilder sql = new StringBuilder();
    sql.append("REPLACE(CONCAT('[',");
    for (int i = 0; i < expressions.length; i++)
    {
      if (i != 0) {
        sql.append(", '][' ,");
      }
      sql.append(expressions[i]);
    }
    sql.append(",']'), '[]', '')");
    if (!StringUtils3.isNullOrEmpty(alias)) {
      sql.append(" AS ").append(alias);
    }
    return sql.toString();
  }
}
