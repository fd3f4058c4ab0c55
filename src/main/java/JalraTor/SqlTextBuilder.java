/*
 * Turns parsed statement trees from the cdata.sql library into SQL text, and into small
 * comma-separated or single-value string fragments such as select columns, WHERE text, ORDER BY,
 * GROUP BY, limit, offset, parameter lists and join or update details. Full statements go through
 * buildSql, which reads the dialect from DataAccessProvider.optionBuilder on each call;
 * normalizeSql instead reparses raw text and hands it to DriverFactory.sqlFormatter. WHERE
 * fragments come from two recursive walkers, appendCriteria and appendExpression, which split each
 * SqlCondition into its left and right sides and write every leaf SqlCriteria as one parenthesized
 * comparison. The class keeps no instance state, so its public methods can be called in any order,
 * and most return "", "false" or null when the statement is of a kind they do not handle.
 */
package JalraTor;

import cdata.sql.DbOptions;
import cdata.sql.Dialect;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RebuildOptions;
import cdata.sql.SortOrder;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGetDeletedStatement;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlUpsertStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

public class SqlTextBuilder
{
  /**
   * Renders the whole statement with the configured dialect; any builder failure reaches the
   * caller as ConnectorException through buildSql.
   */
  public String toSql(SqlStatement stmt)
    throws ConnectorException
  {
    return buildSql(stmt);
  }
  
  /**
   * Any exception while parsing or formatting is swallowed and the input text is returned
   * unchanged, so a statement the parser cannot read passes through as written.
   */
  public String normalizeSql(String sql)
    throws ConnectorException
  {
    try
    {
      SqlParser parser = SqlParser.Parse(sql);
      return DriverFactory.sqlFormatter.buildSql(parser);
    }
    catch (Exception ex) {}
    return sql;
  }
  
  /**
   * Renders only the nested query of an INSERT ... SELECT and returns null for other statement
   * kinds or when there is no nested select; the next three methods follow the same pattern for
   * UPSERT, UPDATE and DELETE.
   */
  public String getInsertSelectQuery(SqlStatement stmt)
    throws ConnectorException
  {
    if ((stmt instanceof SqlInsertStatement)) {
      if (((SqlInsertStatement)stmt).getSelect() != null)
      {
        SqlQueryStatement select = ((SqlInsertStatement)stmt).getSelect();
        return buildSql(select);
      }
    }
    return null;
  }
  
  public String getUpsertSelectQuery(SqlStatement stmt)
    throws ConnectorException
  {
    if ((stmt instanceof SqlUpsertStatement)) {
      if (((SqlUpsertStatement)stmt).getSelect() != null)
      {
        SqlQueryStatement select = ((SqlUpsertStatement)stmt).getSelect();
        return buildSql(select);
      }
    }
    return null;
  }
  
  public String getUpdateSelectQuery(SqlStatement stmt)
    throws ConnectorException
  {
    if ((stmt instanceof SqlUpdateStatement)) {
      if (((SqlUpdateStatement)stmt).getSelect() != null)
      {
        SqlQueryStatement select = ((SqlUpdateStatement)stmt).getSelect();
        return buildSql(select);
      }
    }
    return null;
  }
  
  public String getDeleteSelectQuery(SqlStatement stmt)
    throws ConnectorException
  {
    if ((stmt instanceof SqlDeleteStatement)) {
      if (((SqlDeleteStatement)stmt).getSelect() != null)
      {
        SqlQueryStatement select = ((SqlDeleteStatement)stmt).getSelect();
        return buildSql(select);
      }
    }
    return null;
  }
  
  /**
   * Returns the table of the nested select for insert, delete, update or upsert statements, and ""
   * when the statement is another kind or has no nested select.
   */
  public String getSelectTableName(SqlStatement stmt)
    throws ConnectorException
  {
    SqlQueryStatement select = null;
    String tableName = "";
    if ((stmt instanceof SqlInsertStatement)) {
      if (((SqlInsertStatement)stmt).getSelect() != null)
      {
        select = ((SqlInsertStatement)stmt).getSelect();
        tableName = select.getTableName();
      }
    } else if ((stmt instanceof SqlDeleteStatement)) {
      if (((SqlDeleteStatement)stmt).getSelect() != null)
      {
        select = ((SqlDeleteStatement)stmt).getSelect();
        tableName = select.getTableName();
      }
    } else if ((stmt instanceof SqlUpdateStatement)) {
      if (((SqlUpdateStatement)stmt).getSelect() != null)
      {
        select = ((SqlUpdateStatement)stmt).getSelect();
        tableName = select.getTableName();
      }
    } else if ((stmt instanceof SqlUpsertStatement)) {
      if (((SqlUpsertStatement)stmt).getSelect() != null)
      {
        select = ((SqlUpsertStatement)stmt).getSelect();
        tableName = select.getTableName();
      }
    }
    return tableName;
  }
  
  /**
   * For statement kinds outside the six listed the result is "", even when the statement itself
   * could report a table name.
   */
  public String getStatementTableName(SqlStatement stmt)
    throws ConnectorException
  {
    String tableName = "";
    if (((stmt instanceof SqlSelectStatement)) || ((stmt instanceof SqlInsertStatement)) || ((stmt instanceof SqlUpsertStatement)) || ((stmt instanceof SqlDeleteStatement)) || ((stmt instanceof SqlUpdateStatement)) || ((stmt instanceof SqlGetDeletedStatement))) {
      tableName = stmt.getTableName();
    }
    return tableName;
  }
  
  /**
   * Builds the comma-separated list of source columns a SELECT needs, falling back to "*" when
   * nothing was collected: a non-select statement, no columns, or only constants. Example: SELECT
   * a, UPPER(b), a, 5 with UPPER not server-side yields "a,b", because a is added, UPPER
   * contributes its argument b, the second a is already in cList, and 5 is a constant.
   */
  public String getSelectColumns(SqlFunctionResolver resolver, SqlStatement statement)
    throws ConnectorException
  {
    StringBuffer columnNames = new StringBuffer();
    
    if ((statement instanceof SqlSelectStatement))
    {
      SqlCollection<SqlColumn> selectColumns = statement.getColumns();
      if (selectColumns != null)
      {
        // cList holds the plain column names already written and is shared with
        // appendFormulaColumns, so a column used both directly and inside a formula appears once;
        // server-side formula text is not recorded here, so each such formula is written every
        // time it occurs.
        List cList = new ArrayList();
        for (SqlColumn selectCol : selectColumns)
        {
          SqlFormulaColumn f;
          if ((selectCol instanceof SqlConstantColumn))
          {
            continue;
          }
          if ((selectCol instanceof SqlFormulaColumn))
          {
            f = (SqlFormulaColumn)selectCol;
            // The resolver decides, per table and formula, whether the whole function text is
            // emitted or only the plain columns it reads.
            if (resolver.isServerSideFunction(statement.getTable(), f))
            {
              appendFormulaColumn(f, columnNames);
            }
            else
            {
              appendFormulaColumns((SqlFormulaColumn)selectCol, columnNames, cList);
              continue;
            }
          }
          else if (!cList.contains(selectCol.getColumnName()))
          {
            cList.add(selectCol.getColumnName());
            if (columnNames.length() > 0) {
              columnNames.append(",");
            }
            columnNames.append(selectCol.getColumnName());
          }
        }
      }
    }
    if (columnNames.length() == 0) {
      columnNames.append("*");
    }
    return columnNames.toString();
  }
  
  /**
   * Returns the SELECT criteria as WHERE text without the WHERE keyword, with bracketed column
   * names when useIdentifierQuotes is set, and "" when there are no criteria. Through
   * appendCriteria, bound parameter values are inlined as literals and select-list aliases are
   * replaced by column names.
   */
  public String getWhereClause(SqlStatement statement, CachedColumns cachedColumns, boolean useIdentifierQuotes)
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    if (((statement instanceof SqlSelectStatement)) && (statement.getCriteria() != null)) {
      appendCriteria(statement.getCriteria(), sb, cachedColumns, statement.getColumns(), useIdentifierQuotes);
    }
    // Every criteria and condition is wrapped in its own parentheses, so removing the first and
    // last characters drops exactly the outermost pair: "((a = 1) AND (b = 2))" becomes "(a = 1)
    // AND (b = 2)", and "(a = 1)" becomes "a = 1"; an empty result is returned as is.
    String ret = sb.toString();
    // strip the outer parentheses
    if (ret.length() > 2) {
      ret = ret.substring(1, ret.length() - 1);
    }
    return ret;
  }
  
  /**
   * Same tree walk through appendExpression, using the global rebuild options for literal and
   * parameter formatting and the cached column types for TIMESTAMP, TIME and boolean output; the
   * outer parentheses are kept and parameters stay named rather than inlined.
   */
  public String getWhereClauseWithOptions(SqlStatement statement, CachedColumns cachedColumns)
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    if (((statement instanceof SqlSelectStatement)) && (statement.getCriteria() != null)) {
      appendExpression(statement.getCriteria(), sb, DriverFactory.rebuildSettings.getRebuildOptions(), statement.getColumns(), cachedColumns);
    }
    return sb.toString();
  }
  
  /**
   * Accepts any SqlQueryStatement, not only SELECT; each entry uses the resolved column name, and
   * any order other than Asc is written as DESC, e.g. "[Name] ASC, [Id] DESC" with quoting on.
   */
  public String getOrderByClause(SqlStatement statement, boolean useIdentifierQuotes)
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    SqlQueryStatement selectStmt;
    if ((statement instanceof SqlQueryStatement))
    {
      selectStmt = (SqlQueryStatement)statement;
      if (selectStmt.getOrderBy() != null)
      {
        int count = 0;
        for (SqlOrderSpec spec : selectStmt.getOrderBy())
        {
          if (count++ != 0) {
            sb.append(", ");
          }
          if (useIdentifierQuotes) {
            sb.append("[" + spec.getResolvedColumnName() + "]");
          } else {
            sb.append(spec.getResolvedColumnName());
          }
          sb.append(" " + (spec.getOrder() == SortOrder.Asc ? "ASC" : "DESC"));
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * Only plain SqlColumn entries are written and other grouping expressions are skipped; count
   * advances only for written entries, so commas fall only between names, e.g. "[Dept], [Year]".
   */
  public String getGroupByClause(SqlStatement statement, boolean useIdentifierQuotes)
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder();
    SqlSelectStatement selectStmt;
    if ((statement instanceof SqlSelectStatement))
    {
      selectStmt = (SqlSelectStatement)statement;
      if (selectStmt.getGroupBy() != null)
      {
        int count = 0;
        for (SqlExpression expr : selectStmt.getGroupBy()) {
          if ((expr instanceof SqlColumn))
          {
            if (count++ != 0) {
              sb.append(", ");
            }
            if (useIdentifierQuotes) {
              sb.append("[" + ((SqlColumn)expr).getColumnName() + "]");
            } else {
              sb.append(((SqlColumn)expr).getColumnName());
            }
          }
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * A negative limit means no limit and yields ""; zero and above come back as decimal text, so 0
   * gives "0". Only SELECT statements are considered.
   */
  public String getLimit2(SqlStatement statement)
    throws ConnectorException
  {
    String limit = "";
    if (((statement instanceof SqlQueryStatement)) && ((statement instanceof SqlSelectStatement)) && (((SqlQueryStatement)statement).getLimit() >= 0)) {
      limit = "" + ((SqlQueryStatement)statement).getLimit();
    }
    return limit;
  }
  
  /**
   * Same rule as getLimit2, applied to the offset: negative gives "", otherwise its decimal text.
   */
  public String getOffset2(SqlStatement statement)
    throws ConnectorException
  {
    String offset = "";
    if (((statement instanceof SqlQueryStatement)) && ((statement instanceof SqlSelectStatement)) && (((SqlQueryStatement)statement).getOffset() >= 0)) {
      offset = "" + ((SqlQueryStatement)statement).getOffset();
    }
    return offset;
  }
  
  /**
   * Joins the parameter names in collection order with commas; both a null and an empty collection
   * give "".
   */
  public String getParameterNames(QueryParameterCollection queryParams)
    throws ConnectorException
  {
    int len = queryParams == null ? 0 : queryParams.size();
    String names = "";
    if (queryParams == null) {
      return names;
    }
    for (int i = 0; i < len; i++)
    {
      if (i > 0) {
        names = names + ",";
      }
      QueryParameter param = queryParams.get(i);
      names = names + param.getName();
    }
    return names;
  }
  
  /**
   * A null collection gives ""; otherwise each parameter's value text is gathered in order and
   * passed to StringUtils3.join with its flag set to true.
   */
  public String getParameterValues(QueryParameterCollection queryParams)
    throws ConnectorException
  {
    String values = "";
    if (queryParams == null) {
      return values;
    }
    int len = queryParams == null ? 0 : queryParams.size();
    String[] vals = new String[len];
    for (int i = 0; i < len; i++) {
      vals[i] = queryParams.get(i).getValueAsString();
    }
    return StringUtils3.join(",", vals, true);
  }
  
  /**
   * Same layout as getParameterNames, but each entry is the name TypeNames returns for the
   * parameter's data type code.
   */
  public String getParameterDataTypes(QueryParameterCollection queryParams)
    throws ConnectorException
  {
    int len = queryParams == null ? 0 : queryParams.size();
    String types = "";
    if (queryParams == null) {
      return types;
    }
    for (int i = 0; i < len; i++)
    {
      if (i > 0) {
        types = types + ",";
      }
      QueryParameter param = queryParams.get(i);
      types = types + TypeNames.getTypeName(param.getDataType());
    }
    return types;
  }
  
  /**
   * Answers with the text "true" or "false", not a boolean; "true" needs a SELECT whose join list
   * is non-null and non-empty.
   */
  public String hasJoins(SqlStatement statement)
    throws ConnectorException
  {
    String ret = "false";
    if (((statement instanceof SqlSelectStatement)) && (((SqlSelectStatement)statement).getJoins() != null) && (((SqlSelectStatement)statement).getJoins().size() > 0)) {
      ret = "true";
    }
    return ret;
  }
  
  public String getJoinTableName(SqlStatement statement)
    throws ConnectorException
  {
    // This starts as "false". With joins it holds every join's table name, separated by commas.
    // Without joins it stays "false".
    String ret = "false";
    if (((statement instanceof SqlSelectStatement)) && (((SqlSelectStatement)statement).getJoins() != null) && (((SqlSelectStatement)statement).getJoins().size() > 0)) {
      // Resetting to "" before the loop lets the length check put commas only between names; two
      // joins on Orders and Items give "Orders,Items".
      ret = "";
      for (SqlJoin join : ((SqlSelectStatement)statement).getJoins())
      {
        if (ret.length() > 0) {
          ret = ret + ",";
        }
        ret = ret + join.getTableName();
      }
    }
    return ret;
  }
  
  /**
   * Lists the UPDATE columns that would be set to NULL: either a literal null, or a parameter
   * whose value expression or bound value is missing. The parameter branch requires the value
   * expression to be a SqlValueExpression. Other statement kinds give "".
   */
  public String getNullUpdateColumns(SqlStatement statement)
    throws ConnectorException
  {
    StringBuffer ret = new StringBuffer(200);
    if ((statement instanceof SqlUpdateStatement)) {
      for (SqlColumn column : ((SqlUpdateStatement)statement).getColumns())
      {
        boolean isNull = false;
        if (column.isValueNull()) {
          isNull = true;
        } else if (column.isValueParameter()) {
          SqlValueExpression valueExpr = (SqlValueExpression)column.getValueExpr();
          if ((valueExpr == null) || (valueExpr.getParameterValue() == null)) {
            isNull = true;
          }
        }
        if (isNull)
        {
          if (ret.length() > 0) {
            ret.append(",");
          }
          ret.append(column.getColumnName());
        }
      }
    }
    return ret.toString();
  }
  
  /**
   * Lists, comma-separated, the UPDATE columns whose value expression evaluates to text equal to
   * "", with "" also passed as the fallback to getValueAsString; columns without a value
   * expression are skipped.
   */
  public String getEmptyStringUpdateColumns(SqlStatement statement)
    throws ConnectorException
  {
    StringBuilder sb = new StringBuilder(256);
    if ((statement instanceof SqlUpdateStatement)) {
      for (SqlColumn column : ((SqlUpdateStatement)statement).getColumns()) {
        if (column.getValueExpr() != null)
        {
          SqlValue value = column.getValueExpr().evaluate();
          if ((value != null) && ("".equals(value.getValueAsString("")))) {
            sb.append(column.getColumnName()).append(",");
          }
        }
      }
    }
    // Each matched name was appended with a trailing comma, so the final character is cut off;
    // with no matches "" is returned.
    return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
  }
  
  /**
   * Builds a bracketed, comma-separated column list such as "[Id],[Name]" for statements that
   * carry a nested select. For insert, update and upsert the names come from the statement itself,
   * and for delete from its nested select; any statement without a select gives "".
   */
  public String getBulkOperationColumns(SqlStatement statement)
    throws ConnectorException
  {
    SqlCollection<String> nameCol = null;
    if (((statement instanceof SqlInsertStatement)) && (((SqlInsertStatement)statement).getSelect() != null)) {
      nameCol = ((SqlInsertStatement)statement).GetColumnNames();
    } else if (((statement instanceof SqlUpdateStatement)) && (((SqlUpdateStatement)statement).getSelect() != null)) {
      nameCol = ((SqlUpdateStatement)statement).GetColumnNames();
    } else if (((statement instanceof SqlUpsertStatement)) && (((SqlUpsertStatement)statement).getSelect() != null)) {
      nameCol = ((SqlUpsertStatement)statement).GetColumnNames();
    } else if (((statement instanceof SqlDeleteStatement)) && (((SqlDeleteStatement)statement).getSelect() != null)) {
      nameCol = ((SqlDeleteStatement)statement).getSelect().GetColumnNames();
    }
    if (nameCol != null)
    {
      StringBuilder names = new StringBuilder();
      for (String name : nameCol)
      {
        if (names.length() > 0) {
          names.append(",");
        }
        names.append("[" + name + "]");
      }
      return names.toString();
    }
    return "";
  }
  
  /**
   * Like getBulkOperationColumns, except the names always come from the nested select's own column
   * list.
   */
  public String getTempTableColumns(SqlStatement statement)
    throws ConnectorException
  {
    SqlCollection<String> nameCol = null;
    if (((statement instanceof SqlInsertStatement)) && (((SqlInsertStatement)statement).getSelect() != null)) {
      nameCol = ((SqlInsertStatement)statement).getSelect().GetColumnNames();
    } else if (((statement instanceof SqlUpdateStatement)) && (((SqlUpdateStatement)statement).getSelect() != null)) {
      nameCol = ((SqlUpdateStatement)statement).getSelect().GetColumnNames();
    } else if (((statement instanceof SqlUpsertStatement)) && (((SqlUpsertStatement)statement).getSelect() != null)) {
      nameCol = ((SqlUpsertStatement)statement).getSelect().GetColumnNames();
    } else if (((statement instanceof SqlDeleteStatement)) && (((SqlDeleteStatement)statement).getSelect() != null)) {
      nameCol = ((SqlDeleteStatement)statement).getSelect().GetColumnNames();
    }
    if (nameCol != null)
    {
      StringBuilder names = new StringBuilder();
      for (String name : nameCol)
      {
        if (names.length() > 0) {
          names.append(",");
        }
        names.append("[" + name + "]");
      }
      return names.toString();
    }
    return "";
  }
  
  /**
   * Recursively walks a formula's arguments and appends every plain column it reaches at any
   * nesting depth, skipping names already in cList; arguments that are not columns, such as
   * literals, add nothing. Example: CONCAT(a, LOWER(b), 'x') adds a and then b.
   */
  private void appendFormulaColumns(SqlFormulaColumn formulaColumn, StringBuffer columnNames, List cList)
  {
    for (SqlExpression expression : formulaColumn.getParameters()) {
      if ((expression instanceof SqlColumn))
      {
        SqlColumn paramColumn = (SqlColumn)expression;
        if ((paramColumn instanceof SqlFormulaColumn))
        {
          appendFormulaColumns((SqlFormulaColumn)paramColumn, columnNames, cList);
        }
        else if (!cList.contains(paramColumn.getColumnName()))
        {
          cList.add(paramColumn.getColumnName());
          if (columnNames.length() > 0) {
            columnNames.append(",");
          }
          columnNames.append(paramColumn.getColumnName());
        }
      }
    }
  }
  
  /**
   * Emits name(arg,...) using only column arguments. A nested formula is written by the recursive
   * call as one argument.
   */
  private void appendFormulaColumn(SqlFormulaColumn formulaColumn, StringBuffer columnNames)
  {
    if (columnNames.length() > 0) {
      columnNames.append(",");
    }
    // Stays true until the first argument is written, so commas appear only between arguments; a
    // formula whose arguments are all non-columns comes out as name().
    boolean firstParamAppended = true;
    columnNames.append(formulaColumn.getColumnName() + "(");
    for (SqlExpression expression : formulaColumn.getParameters()) {
      if ((expression instanceof SqlColumn))
      {
        SqlColumn paramColumn = (SqlColumn)expression;
        if ((paramColumn instanceof SqlFormulaColumn))
        {
          if (!firstParamAppended) {
            columnNames.append(",");
          } else {
            firstParamAppended = false;
          }
          // The nested formula is built in a fresh buffer, so its own leading-comma check sees an
          // empty buffer and adds nothing; the separating comma was already written just above.
          StringBuffer nested = new StringBuffer();
          appendFormulaColumn((SqlFormulaColumn)paramColumn, nested);
          columnNames.append(nested);
        }
        else
        {
          if (!firstParamAppended) {
            columnNames.append(",");
          } else {
            firstParamAppended = false;
          }
          columnNames.append(paramColumn.getColumnName());
        }
      }
    }
    columnNames.append(")");
  }
  
  /**
   * Writes a criteria tree as text. A SqlCondition becomes "(left OP right)", with AND, OR, or no
   * keyword at all for any other logic operator. Every other node is cast to SqlCriteria, so the
   * tree must contain only these two kinds.
   */
  private void appendCriteria(SqlExpression expr, StringBuilder sb, CachedColumns cachedColumns, SqlCollection<SqlColumn> columnCol, boolean useIdentifierQuotes)
    throws ConnectorException
  {
    if ((expr instanceof SqlCondition))
    {
      SqlCondition condition = (SqlCondition)expr;
      sb.append("(");
      
      appendCriteria(condition.getLeft(), sb, cachedColumns, columnCol, useIdentifierQuotes);
      sb.append(" ");
      switch (condition.getLogicOp())
      {
      case And: 
        sb.append("AND ");
        break;
      case Or: 
        sb.append("OR ");
        break;
      default:
        break;
      }
      appendCriteria(condition.getRight(), sb, cachedColumns, columnCol, useIdentifierQuotes);
      sb.append(")");
    }
    else
    {
      SqlCriteria criteria = (SqlCriteria)expr;
      
      // resolve a select-list alias to its underlying column name
      String columnName = criteria.getResolvedLeftName();
      // The loop does not stop at the first match, so a later alias can match the name already
      // substituted; formula columns are never used. Example: SELECT Name AS n ... WHERE n = 'x'
      // writes Name in place of n.
      for (SqlColumn sqlColumn : columnCol) {
        if (((sqlColumn instanceof SqlFormulaColumn)) || (!sqlColumn.getAlias().equals(columnName))) {
          continue;
        }
        columnName = sqlColumn.getColumnName();
      }
      sb.append("(");
      if (useIdentifierQuotes) {
        sb.append("[" + columnName + "]");
      } else {
        sb.append(columnName);
      }
      sb.append(" ").append(criteria.getOperatorAsString().toUpperCase()).append(" ");
      SqlExpression rightExp = criteria.getRight();
      // A bound parameter is replaced by a literal of its value text, typed NUMBER unless the
      // column is uncached or its cached SystemDataType is string, and the type decides how it is
      // quoted below. A parameter with no bound value keeps its original expression.
      if (criteria.isRightParameter())
      {
        SqlValueExpression valueExpr = (SqlValueExpression)criteria.getRight();
        if ((valueExpr != null) && (valueExpr.getParameterValue() != null))
        {
          SqlValueType valueType = SqlValueType.STRING;
          String columnType = "string";
          // The lookup uses the alias-resolved name, and lowercasing makes "String" and "STRING"
          // count as string as well.
          if (cachedColumns.hasColumn(columnName)) {
            columnType = cachedColumns.getExtraInfo(columnName, "SystemDataType").toLowerCase();
          }
          if (!columnType.equals("string")) {
            valueType = SqlValueType.NUMBER;
          }
          rightExp = new SqlValueExpression(valueType, valueExpr.getParameterValueAsString());
        }
      }
      if (SqlParser.isParameter(rightExp)) {
        sb.append(((SqlValueExpression)rightExp).getParameterName());
      } else {
        try
        {
          // An evaluation or quoting failure is rewrapped as ConnectorException, with an empty
          // first argument and the message taken from ErrorMessages; the other helpers below wrap
          // failures the same way.
          sb.append(SqlTokenizer.Quote(rightExp.evaluate()));
        }
        catch (Exception ex)
        {
          throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
        }
      }
      sb.append(")");
    }
  }
  
  /**
   * Variant of the criteria walk used with rebuild options: conditions are handled exactly as in
   * appendCriteria, but leaves are written by appendCriteriaLeft and appendCriteriaRight, and the
   * column's cached java.sql.Types code steers how literals are formatted.
   */
  private void appendExpression(SqlExpression expr, StringBuilder sb, RebuildOptions dbOptions, SqlCollection<SqlColumn> selectColumns, CachedColumns cachedColumns)
    throws ConnectorException
  {
    if ((expr instanceof SqlCondition))
    {
      SqlCondition condition = (SqlCondition)expr;
      sb.append("(");
      
      appendExpression(condition.getLeft(), sb, dbOptions, selectColumns, cachedColumns);
      sb.append(" ");
      switch (condition.getLogicOp())
      {
      case And: 
        sb.append("AND ");
        break;
      case Or: 
        sb.append("OR ");
        break;
      default:
        break;
      }
      appendExpression(condition.getRight(), sb, dbOptions, selectColumns, cachedColumns);
      sb.append(")");
    }
    else
    {
      SqlCriteria criteria = (SqlCriteria)expr;
      
      // The left side must be a SqlColumn here; its alias-resolved name is used only to look up
      // the data type, while the text actually written comes from appendCriteriaLeft.
      String columnName = ((SqlColumn)criteria.getLeft()).getColumnName();
      for (SqlColumn sqlColumn : selectColumns) {
        if (((sqlColumn instanceof SqlFormulaColumn)) || (columnName == null) || (!columnName.equals(sqlColumn.getAlias()))) {
          continue;
        }
        columnName = sqlColumn.getColumnName();
      }
      // java.sql.Types.VARCHAR unless the column type is known
      int dataType = 12;
      // Uncached columns keep the VARCHAR default, so their literals are quoted plainly, with no
      // TIMESTAMP, TIME or boolean handling.
      if (cachedColumns.hasColumn(columnName)) {
        dataType = cachedColumns.getDataType(columnName);
      }
      sb.append("(");
      
      appendCriteriaLeft(criteria, sb, dbOptions, dataType);
      // A criteria with a null or empty operator is written as its left side alone, e.g. "(x)",
      // and its right side is ignored.
      if ((criteria.getOperatorAsString() != null) && (criteria.getOperatorAsString().length() > 0))
      {
        sb.append(" ").append(criteria.getOperatorAsString().toUpperCase()).append(" ");
        
        appendCriteriaRight(criteria, sb, criteria.getRight(), dbOptions, dataType);
      }
      sb.append(")");
    }
  }
  
  /**
   * Writes the left operand: a formula goes through a fresh SqlBuilder, a parameter becomes a
   * named parameter in the rebuild-option style, and anything else is evaluated and quoted. Date
   * and time columns are wrapped only when the right side is a plain literal, the same condition
   * appendCriteriaRight checks, so both sides of such a comparison are wrapped together.
   */
  private void appendCriteriaLeft(SqlCriteria criteria, StringBuilder sb, RebuildOptions dbOptions, int dataType)
    throws ConnectorException
  {
    if ((criteria.getLeft() instanceof SqlFormulaColumn)) {
      try
      {
        SqlBuilder builder = SqlBuilder.createBuilder();
        builder.buildExpr(criteria.getLeft());
        sb.append(builder.build());
      }
      catch (Exception ex)
      {
        throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
      }
    } else if (criteria.isLeftParameter()) {
      sb.append(((SqlValueExpression)criteria.getLeft()).getValueAsNamedParameter(dbOptions));
    } else {
      SqlValue value = null;
      try
      {
        value = criteria.getLeft().evaluate();
      }
      catch (Exception ex)
      {
        throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
      }
      // 91 = DATE, 93 = TIMESTAMP, 92 = TIME (java.sql.Types)
      if (((dataType == 91) || (dataType == 93)) && (!criteria.isRightParameter()) && (!(criteria.getRight() instanceof SqlFormulaColumn))) {
        sb.append("TIMESTAMP(" + SqlTokenizer.Quote(value, dbOptions) + ")");
      } else if ((dataType == 92) && (!criteria.isRightParameter()) && (!(criteria.getRight() instanceof SqlFormulaColumn))) {
        sb.append("TIME(" + SqlTokenizer.Quote(value, dbOptions) + ")");
      } else {
        sb.append(SqlTokenizer.Quote(value, dbOptions));
      }
    }
  }
  
  /**
   * Writes the right operand with the same formula, parameter or literal split as
   * appendCriteriaLeft, adding boolean and date handling; rightExp is what gets tested and
   * evaluated, while the formula and parameter-kind checks read the criteria itself.
   */
  private void appendCriteriaRight(SqlCriteria criteria, StringBuilder sb, SqlExpression rightExp, RebuildOptions dbOptions, int dataType)
    throws ConnectorException
  {
    if ((criteria.getRight() instanceof SqlFormulaColumn)) {
      try
      {
        sb.append(SqlBuilder.createBuilder().buildExpr(criteria.getRight()));
      }
      catch (Exception ex)
      {
        throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
      }
    } else if (SqlParser.isParameter(rightExp)) {
      sb.append(((SqlValueExpression)rightExp).getValueAsNamedParameter(dbOptions));
    } else {
      SqlValue value = null;
      try
      {
        value = rightExp.evaluate();
      }
      catch (Exception ex)
      {
        throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
      }
      SqlValue sqlValue = value;
      // 16 = BOOLEAN, written as 1 or 0
      if (dataType == 16) {
        try
        {
          // getValueAsBool, with false as its default, chooses between "1" and "0", and the digit
          // is appended unquoted.
          sqlValue = new SqlValue(SqlValueType.BOOLEAN, value.getValueAsBool(false) ? "1" : "0");
        }
        catch (Exception ex)
        {
          throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
        }
        sb.append(sqlValue.getValueAsString(""));
      } else if (((dataType == 91) || (dataType == 93) || (dataType == 92)) && (!criteria.isRightParameter()) && (!(criteria.getRight() instanceof SqlFormulaColumn))) {
        // The date, time and timestamp literal is reparsed and reformatted as yyyy-MM-dd HH:mm:ss
        // before quoting. For example, a TIME column compared to a literal turns into TIME('...')
        // with that full format. The parse step runs outside the try, so any failure there is not
        // wrapped in ConnectorException.
        DateTimeValue dtm = DateTimeValue.parse(value.getValueAsString(""));
        try
        {
          sqlValue = new SqlValue(SqlValueType.STRING, dtm.format("yyyy-MM-dd HH:mm:ss"));
        }
        catch (Exception ex)
        {
          throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
        }
        // DATE and TIMESTAMP columns both get TIMESTAMP with the full date-and-time text, so a
        // DATE column is compared against a timestamp literal rather than a date-only one.
        if ((dataType == 91) || (dataType == 93)) {
          sb.append("TIMESTAMP(" + SqlTokenizer.Quote(sqlValue, dbOptions) + ")");
        } else {
          sb.append("TIME(" + SqlTokenizer.Quote(sqlValue, dbOptions) + ")");
        }
      } else {
        // Every other type, VARCHAR included, is quoted by SqlTokenizer according to the rebuild
        // options.
        sb.append(SqlTokenizer.Quote(value, dbOptions));
      }
    }
  }
  
  /**
   * Shared by toSql and the four nested-select methods. The dialect is looked up again on every
   * call, so a configuration change applies to the next statement built, and any failure inside
   * the builder is also rethrown as ConnectorException.
   */
  private String buildSql(SqlStatement statement)
    throws ConnectorException
  {
    try
    {
      Object tempDialect = DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.Dialect);
      // With no dialect configured, the builder falls back to "Sqlite". A configured value must be
      // either a Dialect or a String, otherwise the cast fails and is wrapped as ConnectorException.
      if (null == tempDialect) {
        return SqlBuilder.createBuilder("Sqlite").build(statement);
      }
      if ((tempDialect instanceof Dialect)) {
        return SqlBuilder.createBuilder((Dialect)tempDialect).build(statement);
      }
      return SqlBuilder.createBuilder((String)tempDialect).build(statement);
    }
    catch (Exception ex)
    {
      throw new ConnectorException("", ErrorMessages.getMessage(ex), ex);
    }
  }
  
  public static final String TABLE = "Table";
  public static final String JOIN_TABLE = "JoinTable";
  public static final String TEMP_SELECT_TABLE = "TempSelectTable";
  public static final String QUERY = "Query";
  public static final String INSERT_SELECT = "InsertSelect";
  public static final String UPSERT_SELECT = "UpsertSelect";
  public static final String UPDATE_SELECT = "UpdateSelect";
  public static final String DELETE_SELECT = "DeleteSelect";
  public static final String ALIASED_QUERY = "AliasedQuery";
  public static final String MS_QUERY = "MSQuery";
  public static final String CRITERIA = "Criteria";
  public static final String CRITERIA_Q = "Criteriaq";
  public static final String CRITERIA_TEMP_DB = "CriteriaTempDB";
  public static final String ORDER_BY = "OrderBy";
  public static final String ORDER_BY_Q = "OrderByq";
  public static final String GROUP_BY = "GroupBy";
  public static final String GROUP_BY_Q = "GroupByq";
  public static final String LIMIT = "Limit";
  public static final String OFFSET = "Offset";
  public static final String SELECT_COLUMNS = "SelectColumns";
  public static final String PARAMETER_NAMES = "ParameterNames";
  public static final String PARAMETER_VALUES = "ParameterValues";
  public static final String PARAMETER_DATA_TYPES = "ParameterDataTypes";
  public static final String IS_JOIN = "IsJoin";
  public static final String IS_SCHEMA_ONLY = "IsSchemaOnly";
  public static final String NULL_UPDATES = "NullUpdates";
  public static final String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
  public static final String TEMP_TABLE_COLUMNS = "TempTableColumns";
}
