package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SortOrder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One table of the metadata cache database: its column layout, the statements that read, write,
 * clear and drop it, and the age check of what it holds. Every row is written with the product
 * version and name, so a cache written by another build can be told apart.
 */
abstract class CacheTable {
  protected SqlTable table;
  protected List<SqlColumnDefinition> columns;
  protected final SqlValueExpression versionValue = new SqlValueExpression(SqlValueType.STRING, DriverInfo.PRODUCT_VERSION);
  protected final SqlValueExpression editionValue = new SqlValueExpression(SqlValueType.STRING, DriverInfo.PRODUCT_NAME);

  private long expiry;
  private Date createTime;

  protected void initialize(SqlTable table, int columnCount) {
    this.table = table;
    this.columns = new ArrayList<SqlColumnDefinition>(columnCount);
  }

  public SqlTable getTable() {
    return table;
  }

  /**
   * The age in milliseconds after which the cached rows are stale; 0 or less keeps them for good.
   */
  public void setExpiry(long expiry) {
    this.expiry = expiry;
  }

  public Date getCreateTime() {
    return createTime;
  }

  /**
   * Records when the rows being read were written, and throws when they are older than the
   * expiry, so that the caller reads the metadata afresh.
   */
  protected void setCreateTime(Object value) throws ConnectorException {
    if (value instanceof Date)
      createTime = (Date) value;
    else if (value instanceof DateTimeValue)
      createTime = new Date(((DateTimeValue) value).getMillis());
    else
      createTime = null;
    if (expiry > 0 && createTime != null && System.currentTimeMillis() - createTime.getTime() > expiry)
      throw new ConnectorException("DbMetadataStorage", "The cached metadata in " + table.getName() + " has expired.");
  }

  protected SqlColumnDefinition createColumn(String name, String dataType, String size) {
    SqlColumnDefinition column = new SqlColumnDefinition();
    column.ColumnName = name;
    column.DataType = dataType;
    column.ColumnSize = size;
    return column;
  }

  /**
   * SELECT columns FROM table WHERE whereColumns = whereValues ORDER BY orderColumns; a null
   * array leaves its clause out.
   */
  protected SqlSelectStatement createSelect(String[] columnNames, String[] whereColumns, Object[] whereValues, String[] orderColumns) {
    SqlSelectStatement select = new SqlSelectStatement(null);
    select.setTable(table);
    SqlCollection<SqlColumn> selected = new SqlCollection<SqlColumn>();
    for (String name : columnNames)
      selected.add(new SqlGeneralColumn(name));
    select.setColumns(selected);
    select.setCriteria(createCriteria(whereColumns, whereValues));
    SqlCollection<SqlOrderSpec> order = new SqlCollection<SqlOrderSpec>();
    for (int i = 0; orderColumns != null && i < orderColumns.length; i++)
      order.add(new SqlOrderSpec(new SqlGeneralColumn(orderColumns[i]), SortOrder.Asc, false, false));
    select.setOrderBy(order);
    return select;
  }

  protected SqlDeleteStatement createDelete(String[] whereColumns, Object[] whereValues) {
    SqlDeleteStatement delete = new SqlDeleteStatement(null);
    delete.setTable(table);
    delete.setCriteria(createCriteria(whereColumns, whereValues));
    return delete;
  }

  /**
   * INSERT INTO table (columns) VALUES (values); a value that is not an expression is written as
   * a literal.
   */
  protected SqlInsertStatement createInsert(String[] columnNames, Object[] values) {
    SqlInsertStatement insert = new SqlInsertStatement(null);
    insert.setTable(table);
    SqlCollection<SqlColumn> target = new SqlCollection<SqlColumn>();
    for (String name : columnNames)
      target.add(new SqlGeneralColumn(name));
    insert.setColumns(target);
    SqlExpression[] row = new SqlExpression[values.length];
    for (int i = 0; i < values.length; i++)
      row[i] = toExpression(values[i]);
    SqlCollection<SqlExpression[]> rows = new SqlCollection<SqlExpression[]>();
    rows.add(row);
    insert.setValues(rows);
    return insert;
  }

  public QueryExecutor createClearStatement() {
    return new QueryExecutor(new SqlParser(createDelete(null, null)), new QueryParameterCollection());
  }

  public QueryExecutor getDropStatement() {
    SqlDropStatement drop = new SqlDropStatement(null);
    drop.setTable(table);
    return new QueryExecutor(new SqlParser(drop), new QueryParameterCollection());
  }

  /**
   * Registers the named parameters that the statement's criteria use, and returns the given
   * parameters in the order the criteria use them; a parameter the criteria do not use is left
   * out.
   */
  protected QueryParameterCollection bindParameters(SqlStatement statement, QueryParameterCollection parameters) {
    List<SqlValueExpression> used = new ArrayList<SqlValueExpression>();
    collectParameters(statement.getCriteria(), used);
    QueryParameterCollection bound = new QueryParameterCollection(used.size());
    for (SqlValueExpression expr : used) {
      String name = expr.getParameterName();
      if (name.startsWith("@"))
        name = name.substring(1);
      for (QueryParameter parameter : parameters) {
        if (name.equalsIgnoreCase(parameter.getName())) {
          if (!statement.getParameterList().contains(expr))
            statement.getParameterList().add(expr);
          bound.add(parameter);
          break;
        }
      }
    }
    return bound;
  }

  protected static String readString(IResultSet results, int index, String defaultValue) throws Exception {
    Object value = results.getValue(index);
    return value == null ? defaultValue : value.toString();
  }

  protected static int readInt(IResultSet results, int index, int defaultValue) throws Exception {
    Object value = results.getValue(index);
    if (value instanceof Number)
      return ((Number) value).intValue();
    return value == null ? defaultValue : StringUtils3.toInt(value.toString(), defaultValue);
  }

  protected static boolean readBoolean(IResultSet results, int index, boolean defaultValue) throws Exception {
    Object value = results.getValue(index);
    if (value instanceof Boolean)
      return (Boolean) value;
    if (value instanceof Number)
      return ((Number) value).intValue() != 0;
    return value == null ? defaultValue : StringUtils3.toBoolean(value.toString(), defaultValue);
  }

  private static SqlConditionNode createCriteria(String[] whereColumns, Object[] whereValues) {
    if (whereColumns == null)
      return null;
    List<SqlExpression> conditions = new ArrayList<SqlExpression>();
    for (int i = 0; i < whereColumns.length; i++)
      conditions.add(new SqlCriteria(new SqlGeneralColumn(whereColumns[i]), ComparisonType.EQUAL, toExpression(whereValues[i])));
    return SqlUtilities.joinConditions(conditions, SqlLogicalOperator.And);
  }

  private static SqlExpression toExpression(Object value) {
    if (value instanceof SqlExpression)
      return (SqlExpression) value;
    if (value == null)
      return SqlValueExpression.getNullValueInstance();
    return new SqlValueExpression(SqlValueType.STRING, value.toString());
  }

  private static void collectParameters(SqlExpression expr, List<SqlValueExpression> used) {
    if (expr instanceof SqlValueExpression) {
      if (((SqlValueExpression) expr).isParameter())
        used.add((SqlValueExpression) expr);
    } else if (expr instanceof SqlCondition) {
      collectParameters(((SqlCondition) expr).getLeft(), used);
      collectParameters(((SqlCondition) expr).getRight(), used);
    } else if (expr instanceof SqlCriteria) {
      collectParameters(((SqlCriteria) expr).getLeft(), used);
      collectParameters(((SqlCriteria) expr).getRight(), used);
    }
  }
}
