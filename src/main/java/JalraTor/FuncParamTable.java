/*
 * Describes the cache table of function parameters and builds the statements that read, clear and
 * fill it. The constructor defines twenty columns and prepares one select, one delete and one
 * insert template. buildSelect and buildDelete copy the templates and add equality filters on
 * catalog, schema and function name, and getInsertParser wraps the shared insert. readParameters
 * turns the select's rows back into SpParameterInfo objects by reading cells by position, so it
 * depends on the select's column order.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

class FuncParamTable extends CacheTable {

  /**
   * All twenty columns are added in the order the insert template below uses.
   */
  public FuncParamTable(SqlTable table) {
    initialize(table, 20);
    columns.add(createColumn("Index", "INTEGER", null));
    columns.add(createColumn("Ordinal", "INTEGER", null));
    columns.add(createColumn("Id", "VARCHAR", "2000"));
    columns.add(createColumn("CatalogName", "VARCHAR", "512"));
    columns.add(createColumn("SchemaName", "VARCHAR", "512"));
    columns.add(createColumn("FunctionName", "VARCHAR", "512"));
    columns.add(createColumn("ParameterName", "VARCHAR", "512"));
    columns.add(createColumn("ParamType", "INTEGER", null));
    columns.add(createColumn("DataType", "INTEGER", null));
    columns.add(createColumn("ColumnSize", "INTEGER", null));
    columns.add(createColumn("Precision", "INTEGER", null));
    columns.add(createColumn("Scale", "INTEGER", null));
    columns.add(createColumn("IsNullable", "BIT", null));
    columns.add(createColumn("IsRequired", "BIT", null));
    columns.add(createColumn("DataTypeName", "VARCHAR", "512"));
    columns.add(createColumn("Description", "TEXT", "5000"));
    columns.add(createColumn("ExtraInfo", "TEXT", "10000"));
    columns.add(createColumn("CreateTime", "TIMESTAMP", null));
    columns.add(createColumn("Version", "VARCHAR", "50"));
    columns.add(createColumn("Edition", "VARCHAR", "50"));
    // The select returns 17 columns, leaving out Index, Version and Edition, ordered by Index.
    // readParameters reads them by position, from Ordinal at 0 to CreateTime at 16, so changing
    // this list means changing those indexes too.
    selectStatement =
        createSelect(new String[] { "Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName",
            "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale",
            "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime" },
            null, null, new String[] { "Index" });
    deleteStatement = createDelete((String[]) null, (Object[]) null);
    // Index through CreateTime are bound to @p0 through @p17 in column order, for example
    // FunctionName to @p5 and CreateTime to @p17, so anyone executing the insert parser must
    // supply all eighteen values. Version and Edition take the inherited versionValue and
    // editionValue, not a parameter.
    insertStatement =
        createInsert(new String[] { "Index", "Ordinal", "Id", "CatalogName", "SchemaName", "FunctionName",
            "ParameterName", "ParamType", "DataType", "ColumnSize", "Precision", "Scale",
            "IsNullable", "IsRequired", "DataTypeName", "Description", "ExtraInfo", "CreateTime",
            "Version", "Edition" },
            new Object[] { new SqlValueExpression("@p0"), new SqlValueExpression("@p1"),
                new SqlValueExpression("@p2"), new SqlValueExpression("@p3"),
                new SqlValueExpression("@p4"), new SqlValueExpression("@p5"),
                new SqlValueExpression("@p6"), new SqlValueExpression("@p7"),
                new SqlValueExpression("@p8"), new SqlValueExpression("@p9"),
                new SqlValueExpression("@p10"), new SqlValueExpression("@p11"),
                new SqlValueExpression("@p12"), new SqlValueExpression("@p13"),
                new SqlValueExpression("@p14"), new SqlValueExpression("@p15"),
                new SqlValueExpression("@p16"), new SqlValueExpression("@p17"), versionValue, editionValue });
  }

  public QueryExecutor buildSelect(String catalog, String schema, String function) {
    SqlSelectStatement select = new SqlSelectStatement(null);
    // The table, columns and order come from the template, but the criteria are set only on this
    // new statement, so the shared select template keeps none of the filters added here.
    select.setTable(selectStatement.getTable());
    select.setColumns(selectStatement.getColumns());
    QueryParameterCollection parameters = new QueryParameterCollection();
    ArrayList conditions = new ArrayList();
    // Each non-null argument adds one equality filter with a named parameter and its value. A null
    // argument means no filter on that column, and with all three null the select has no criteria
    // and returns every row.
    if (catalog != null) {
      conditions.add(new SqlCriteria(new SqlGeneralColumn("CatalogName"), ComparisonType.EQUAL,
          new SqlValueExpression("@CatalogName")));
      parameters.add(new QueryParameter("CatalogName", catalog));
    }
    if (schema != null) {
      conditions.add(new SqlCriteria(new SqlGeneralColumn("SchemaName"), ComparisonType.EQUAL,
          new SqlValueExpression("@SchemaName")));
      parameters.add(new QueryParameter("SchemaName", schema));
    }
    if (function != null) {
      conditions.add(new SqlCriteria(new SqlGeneralColumn("FunctionName"), ComparisonType.EQUAL,
          new SqlValueExpression("@FunctionName")));
      parameters.add(new QueryParameter("FunctionName", function));
    }
    if (conditions.size() > 0) {
      // Filters are joined with AND, so catalog "a" with function "f" matches only rows having
      // both.
      select.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
    }
    select.setOrderBy(selectStatement.getOrderBy());
    return new QueryExecutor(new SqlParser(select), bindParameters(select, parameters));
  }

  public QueryExecutor buildDelete(String catalog, String schema, String function) {
    SqlDeleteStatement delete = new SqlDeleteStatement(null);
    delete.setTable(deleteStatement.getTable());
    List conditions = new ArrayList();
    // Unlike buildSelect, the values are written into the statement as string literals, and the
    // parameter collection is empty. The template delete's own criteria always come first in the
    // list and are ANDed with the filters.
    conditions.add(deleteStatement.getCriteria());
    if (catalog != null)
      conditions.add(new SqlCriteria(new SqlGeneralColumn("CatalogName"), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, catalog)));
    if (schema != null)
      conditions.add(new SqlCriteria(new SqlGeneralColumn("SchemaName"), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, schema)));
    if (function != null)
      conditions.add(new SqlCriteria(new SqlGeneralColumn("FunctionName"), ComparisonType.EQUAL,
          new SqlValueExpression(SqlValueType.STRING, function)));
    delete.setCriteria(SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And));
    return new QueryExecutor(new SqlParser(delete), new QueryParameterCollection());
  }

  /**
   * Each call wraps the one shared insert statement in a new parser.
   */
  public SqlParser getInsertParser() {
    return new SqlParser(insertStatement);
  }

  public SpParameterInfo[] readParameters(IResultSet set) throws Exception {
    boolean first = true;
    ProcedureParameters parameters = new ProcedureParameters();
    // One builder parses the ExtraInfo text of every row.
    RowValueBuilder builder = new RowValueBuilder();
    while (set.next()) {
      // Only the first row sets the create time, from cell 16; an empty result leaves it unset and
      // returns an empty array.
      if (first) {
        first = false;
        setCreateTime(set.getValue(16, 93));
      }
      // Cells are read by position, from Ordinal at 0 to ExtraInfo at 15, matching the select
      // built in the constructor.
      int ordinal = readInt(set, 0, 0);
      String id = readString(set, 1, null);
      String catalog = readString(set, 2, null);
      String schema = readString(set, 3, null);
      String function = readString(set, 4, null);
      String parameterName = readString(set, 5, null);
      int paramType = readInt(set, 6, 0);
      int dataType = readInt(set, 7, 12);
      int columnSize = readInt(set, 8, 255);
      int precision = readInt(set, 9, 255);
      int scale = readInt(set, 10, 0);
      boolean nullable = readBoolean(set, 11, true);
      boolean required = readBoolean(set, 12, false);
      String dataTypeName = readString(set, 13, null);
      String description = readString(set, 14, null);
      String extraInfo = readString(set, 15, null);
      SpParameterInfo info = new SpParameterInfo(ordinal, id, catalog, schema, function, parameterName,
          paramType, dataType, columnSize, precision, scale, nullable, required, dataTypeName, description,
          builder.parse(extraInfo));
      parameters.add(info);
    }
    return parameters.toArray();
  }

  public static final String INDEX_COLUMN = "Index";
  public static final String ORDINAL_COLUMN = "Ordinal";
  public static final String ID_COLUMN = "Id";
  public static final String CATALOG_NAME_COLUMN = "CatalogName";
  public static final String SCHEMA_NAME_COLUMN = "SchemaName";
  public static final String FUNCTION_NAME_COLUMN = "FunctionName";
  public static final String PARAMETER_NAME_COLUMN = "ParameterName";
  public static final String PARAM_TYPE_COLUMN = "ParamType";
  public static final String DATA_TYPE_COLUMN = "DataType";
  public static final String COLUMN_SIZE_COLUMN = "ColumnSize";
  public static final String PRECISION_COLUMN = "Precision";
  public static final String SCALE_COLUMN = "Scale";
  public static final String IS_NULLABLE_COLUMN = "IsNullable";
  public static final String IS_REQUIRED_COLUMN = "IsRequired";
  public static final String DATA_TYPE_NAME_COLUMN = "DataTypeName";
  public static final String DESCRIPTION_COLUMN = "Description";
  public static final String EXTRA_INFO_COLUMN = "ExtraInfo";
  public static final String CREATE_TIME_COLUMN = "CreateTime";
  public static final String VERSION_COLUMN = "Version";
  public static final String EDITION_COLUMN = "Edition";
  /**
   * Name of this cache table; the column-name constants above match the names passed when the
   * columns are created.
   */
  public static final String TABLE_NAME = "sys_metadata_funcparams";
  /**
   * Templates built once in the constructor; buildSelect and buildDelete read from them but set
   * nothing on them.
   */
  private SqlSelectStatement selectStatement;
  private SqlDeleteStatement deleteStatement;
  private SqlInsertStatement insertStatement;
}
