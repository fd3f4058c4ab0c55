package JalraTor;

/**
 * Rewrites fixed "SELECT * FROM ASYS_..." metadata queries into queries over the sys_ tables,
 * producing the Id, ParentId and other columns each view expects.
 */
class MetadataQueryBuilder
    extends SystemQueryRewriter
{
  public MetadataQueryBuilder(ConnectionContext paramConnectionContext)
  {
    super(paramConnectionContext);
  }
  
  @Override
  protected String mapQueryName(String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_TABLES", paramString))
    {
      localStringBuilder.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
      localStringBuilder.append(", TableName, CatalogName, SchemaName");
      localStringBuilder.append("  FROM sys_tables");
      // The configured table-type list goes back through this method. A plain type list matches no
      // query name and comes back unchanged, so it is appended as the IN list. Null or empty
      // leaves out the WHERE clause.
      paramString = connection.getSettings().getTableTypes();
      paramString = mapQueryName(paramString);
      if (!StringUtils3.isNullOrEmpty(paramString)) {
        localStringBuilder.append(" WHERE TableType IN (").append(paramString).append(")");
      }
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWS", paramString))
    {
      localStringBuilder.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "Id"));
      localStringBuilder.append(", TableName, CatalogName, SchemaName");
      localStringBuilder.append("  FROM sys_tables");
      // Same as the tables branch but uses the view types, so both branches share sys_tables and
      // differ only in their filter.
      paramString = connection.getSettings().getViewTypes();
      paramString = mapQueryName(paramString);
      if (!StringUtils3.isNullOrEmpty(paramString)) {
        localStringBuilder.append(" WHERE TableType IN (").append(paramString).append(")");
      }
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_TABLECOLUMNS", paramString)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCOLUMNS", paramString)))
    {
      localStringBuilder.append("SELECT ");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "Id")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "ParentId")).append(",");
      localStringBuilder.append("ColumnName, Ordinal,\n");
      // A column that is both key and read-only counts as an identity column. It is reported as
      // not nullable whatever IsNullable says.
      localStringBuilder.append("  CASE \n");
      localStringBuilder.append("    WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 0\n");
      localStringBuilder.append("    ELSE (CASE WHEN IsNullable THEN 1 ELSE 0 END)\n");
      localStringBuilder.append("  END AS IsNullable,\n");
      localStringBuilder.append("  _EF_DATA_TYPE_(DataType) as DataType,(CASE WHEN IsGeneratedColumn THEN 1 ELSE 0 END) AS IsDbGenerated, (CASE WHEN (IsKey = 'True' AND IsReadOnly = 'True') THEN 1 ELSE 0 END) as IsIdentity,\n");
      localStringBuilder.append("  NULL as [Default], NULL as MaxLength, NULL as DateTimePrecision,\n");
      localStringBuilder.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, '' as CollationCatalog, \n");
      localStringBuilder.append("  '' as CollationSchema, '' as CollationName, \n");
      localStringBuilder.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
      localStringBuilder.append("  '' as CharacterSetName, 0 as IsMultiSet\n");
      localStringBuilder.append("FROM sys_tablecolumns ");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDURES", paramString))
    {
      localStringBuilder.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
      localStringBuilder.append("ProcedureName, CatalogName, SchemaName");
      localStringBuilder.append(" FROM sys_procedures");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONS", paramString))
    {
      localStringBuilder.append("SELECT ").append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "Id")).append(",");
      // Functions report empty catalog and schema names here, but their Id is still built from the
      // real ones, so Id and these columns may not agree.
      localStringBuilder.append("ProcedureName, '' as CatalogName, '' as SchemaName,\n");
      localStringBuilder.append("  'string' as ReturnTypeName, 0 as ReturnMaxLength, 0 as ReturnPrecision,\n");
      localStringBuilder.append("  0 as ReturnDateTimePrecision, 0 as ReturnScale, '' as ReturnCollationCatalog,\n");
      localStringBuilder.append("  '' as ReturnCollationSchema, '' as ReturnCollationName,\n");
      localStringBuilder.append("  '' as ReturnCharacterSetCatalog, '' as ReturnCharacterSetSchema,\n");
      localStringBuilder.append("  '' as ReturnCharacterSetName, 0 as ReturnIsMultiSet, 0 as IsAggregate, \n");
      localStringBuilder.append("  0 as IsBuiltIn, 0 as IsNiladic\n");
      localStringBuilder.append("FROM sys_procedures WHERE ProcedureType = 'FUNCTION'");
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_PROCEDUREPARAMETERS", paramString)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FUNCTIONPARAMETERS", paramString)))
    {
      localStringBuilder.append("SELECT ");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName", "ColumnName" }, "Id")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "ProcedureName" }, "ParentId")).append(",");
      localStringBuilder.append(" ColumnName as ParameterName, Ordinal, \n");
      // Direction 1 maps to IN. Any other value, output-only included, is reported as INOUT.
      localStringBuilder.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Direction, _EF_DATA_TYPE_(DataType) as DataType,\n");
      localStringBuilder.append("  NULL as MaxLength, NULL as DateTimePrecision,\n");
      localStringBuilder.append("  NULL as Precision, _EF_GET_SCALE_(DataType) AS Scale, ''as CollationCatalog, \n");
      localStringBuilder.append("  '' as CollationSchema, '' as CollationName, \n");
      localStringBuilder.append("  '' as CharacterSetCatalog, '' as CharacterSetSchema, \n");
      localStringBuilder.append("  '' as CharacterSetName, 0 as IsMultiSet,\n");
      localStringBuilder.append("  CASE Direction WHEN 1 THEN 'IN' ELSE 'INOUT' END AS Mode, NULL as [Default]\n");
      localStringBuilder.append("FROM sys_procedureparameters ");
      localStringBuilder.append(" ORDER BY Id");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTS", paramString))
    {
      // Primary-key ids are built from 'pk', table and column with underscores, while foreign keys
      // use ForeignKeyName. UNION then removes duplicate rows.
      localStringBuilder.append("SELECT ").append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "Id")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "TableName")).append(",");
      localStringBuilder.append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "ConstraintName")).append(",");
      localStringBuilder.append("0 as IsDeferrable,");
      localStringBuilder.append("0 as IsInitiallyDeferred,");
      localStringBuilder.append("'PRIMARY KEY' AS ConstraintType");
      localStringBuilder.append(" FROM sys_primarykeys");
      localStringBuilder.append(" UNION SELECT ");
      localStringBuilder.append("ForeignKeyName AS Id,");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName" }, "TableName")).append(",");
      localStringBuilder.append("ForeignKeyName AS ConstraintName,");
      localStringBuilder.append("0 as IsDeferrable,");
      localStringBuilder.append("0 as IsInitiallyDeferred,");
      localStringBuilder.append("'FOREIGN KEY' AS ConstraintType");
      // Only imported foreign keys are listed, so each key appears once, from the side of the
      // table that holds it.
      localStringBuilder.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CHECKCONSTRAINTS", paramString))
    {
      // WHERE 0 = 1 returns the check-constraint shape with no rows, since no source for check
      // constraints is queried here.
      localStringBuilder.append("SELECT '' as id, '' as Expression FROM sys_primarykeys WHERE 0 = 1");
    }
    else if ((StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_CONSTRAINTCOLUMNS", paramString)) || (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS", paramString)))
    {
      localStringBuilder.append("SELECT ");
      // ConstraintId must be built the same way as Id in the constraints query, or the constraint
      // columns will not join to their constraints.
      localStringBuilder.append(joinColumns(new String[] { "'pk'", "TableName", "ColumnName" }, "ConstraintId")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ColumnId"));
      localStringBuilder.append(" FROM sys_primarykeys");
      localStringBuilder.append(" UNION SELECT ");
      localStringBuilder.append("ForeignKeyName AS ConstraintId,");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "ColumnId"));
      localStringBuilder.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS", paramString))
    {
      localStringBuilder.append("SELECT ");
      localStringBuilder.append("ForeignKeyName AS Id,");
      localStringBuilder.append("'' as UpdateRule, '' as DeleteRule");
      localStringBuilder.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_FOREIGNKEYS", paramString))
    {
      localStringBuilder.append("SELECT ");
      localStringBuilder.append("ForeignKeyName AS Id,");
      // Ordinal comes from _ROW_NUMBER_() over the whole result, not per key, so it only counts
      // rows in the order they are returned.
      localStringBuilder.append("_ROW_NUMBER_() as Ordinal,");
      localStringBuilder.append("ForeignKeyName AS ConstraintId,");
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "FromColumnId")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "ToColumnId"));
      localStringBuilder.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWCONSTRAINTS", paramString))
    {
      localStringBuilder.append("(SELECT ");
      localStringBuilder.append(joinColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, "Id")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "c.CatalogName", "c.SchemaName", "c.TableName" }, "TableName")).append(",");
      localStringBuilder.append(joinColumns(new String[] { "'pk'", "c.TableName", "c.ColumnName" }, "ConstraintName")).append(",");
      localStringBuilder.append("0 as IsDeferrable,");
      localStringBuilder.append("0 as IsInitiallyDeferred,");
      localStringBuilder.append("'PRIMARY KEY' AS ConstraintType");
      localStringBuilder.append(" FROM sys_primarykeys c INNER JOIN sys_tables  t\n");
      localStringBuilder.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName");
      // Both halves of the UNION reuse this one mapped view-type list. paramString keeps it until
      // the second filter below.
      paramString = connection.getSettings().getViewTypes();
      paramString = mapQueryName(paramString);
      if (!StringUtils3.isNullOrEmpty(paramString)) {
        localStringBuilder.append(" AND t.TableType IN (").append(paramString).append(")");
      }
      // Each SELECT is in parentheses so the added AND clauses stay with their own half of the
      // UNION.
      localStringBuilder.append(")");
      localStringBuilder.append(" UNION (SELECT ");
      localStringBuilder.append(" ForeignKeyName AS Id,");
      localStringBuilder.append(bracketColumns(new String[] { "c.CatalogName", "c.SchemaName", "c.TableName" }, "TableName")).append(",");
      localStringBuilder.append("ForeignKeyName AS ConstraintName,");
      localStringBuilder.append("0 as IsDeferrable,");
      localStringBuilder.append("0 as IsInitiallyDeferred,");
      localStringBuilder.append("'FOREIGN KEY' AS ConstraintType");
      localStringBuilder.append(" FROM sys_foreignkeys c INNER JOIN sys_tables  t\n");
      localStringBuilder.append("   ON c.CatalogName = t.CatalogName AND c.SchemaName = t.SchemaName AND c.TableName = t.TableName WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
      if (!StringUtils3.isNullOrEmpty(paramString)) {
        localStringBuilder.append(" AND t.TableType IN (").append(paramString).append(")");
      }
      localStringBuilder.append(")");
    }
    else if (StringUtils3.equalsIgnoreCase("SELECT * FROM ASYS_VIEWFOREIGNKEYS", paramString))
    {
      localStringBuilder.append("SELECT ");
      localStringBuilder.append("ForeignKeyName AS Id,");
      localStringBuilder.append("_ROW_NUMBER_() AS Ordinal,");
      localStringBuilder.append("ForeignKeyName AS ConstraintId,");
      // The column-id aliases match the foreign-keys query: here the
      // referencing column is FromColumnId.
      localStringBuilder.append(bracketColumns(new String[] { "CatalogName", "SchemaName", "TableName", "ColumnName" }, "FromColumnId")).append(",");
      localStringBuilder.append(bracketColumns(new String[] { "ReferencedCatalogName", "ReferencedSchemaName", "ReferencedTableName", "ReferencedColumnName" }, "ToColumnId"));
      localStringBuilder.append(" FROM sys_foreignkeys WHERE ForeignKeyType='FOREIGNKEY_TYPE_IMPORT'");
    }
    // An empty builder means no query name matched, so the input (original or rewritten above) is
    // returned.
    if (localStringBuilder.length() == 0) {
      return paramString;
    }
    return localStringBuilder.toString();
  }
  
  /**
   * Joins expressions with '_' and then strips every "__". Example: 'pk', T, "" gives "pk_T_", but
   * 'pk', "", C gives "pkC".
   */
  private static String joinColumns(String[] paramArrayOfString, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("REPLACE(CONCAT(");
    for (int i = 0; i < paramArrayOfString.length; i++)
    {
      if (i != 0) {
        localStringBuilder.append(", '_' ,");
      }
      localStringBuilder.append(paramArrayOfString[i]);
    }
    localStringBuilder.append("), '__', '')");
    if (!StringUtils3.isNullOrEmpty(paramString)) {
      localStringBuilder.append(" AS ").append(paramString);
    }
    return localStringBuilder.toString();
  }
  
  /**
   * Builds "[a][b][c]" and strips "[]". Example: "", S, T gives "[S][T]", so an empty catalog
   * leaves no empty pair.
   */
  private static String bracketColumns(String[] paramArrayOfString, String paramString)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("REPLACE(CONCAT('[',");
    for (int i = 0; i < paramArrayOfString.length; i++)
    {
      if (i != 0) {
        localStringBuilder.append(", '][' ,");
      }
      localStringBuilder.append(paramArrayOfString[i]);
    }
    localStringBuilder.append(",']'), '[]', '')");
    if (!StringUtils3.isNullOrEmpty(paramString)) {
      localStringBuilder.append(" AS ").append(paramString);
    }
    return localStringBuilder.toString();
  }
}
