package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.IFunctionResolver;
import cdata.sql.ISqlElement;
import cdata.sql.ISqlElementComparable;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlValueExpression;

/**
 * Modifier that replaces column expressions which cannot be pushed to the
 * server by the base columns they use.
 */
final class ColumnModifier extends SqlModifier
{

  /** Resolves server side functions. */
  private final IFunctionResolver resolver;
  /** The table of the parsed SQL statement. */
  private final SqlTable table;
  /** Parser containing SQL statement to modify. */
  private final SqlParser parser;
  /** The general and constant columns found in the parsed SQL statement. */
  private SqlCollection<SqlColumn> columns;
  /** Matcher for {@link SqlGeneralColumn}. */
  private final ColumnMatcher<SqlColumn> matcher;
  
  /**
   * When true, a column is added to the result only if no equal general column is already in it.
   */
  private final boolean distinct;

  /**
   * Parameterized constructor - requires internal parameters.
   *
   * @param resolver The function resolver.
   * @param parser The parser containing the SQL statement to modify.
   */
  @SuppressWarnings("unchecked")
  public ColumnModifier(final IFunctionResolver resolver, final SqlParser parser) {
    this(resolver, parser, true);
  }

  /**
   * Parameterized constructor - requires internal parameters.
   *
   * @param resolver The function resolver.
   * @param parser The parser containing the SQL statement to modify.
   * @param distinctColumns True, if only distinct columns should be added
   */
  @SuppressWarnings("unchecked")
  public ColumnModifier(final IFunctionResolver resolver,
                        final SqlParser parser,
                        final boolean distinctColumns) {
    this.matcher = new ColumnMatcher<SqlColumn>();
    this.resolver = resolver;
    this.parser = parser;
    // The table is read once here and passed to the resolver for every formula check.
    this.table = this.parser.getStatement().getTable();
    this.distinct = distinctColumns;
    this.collectColumns();
  }

  /**
   * Collects all SQL columns in current parsed SQL statement.
   */
  private void collectColumns() {
    // Only general and constant columns are kept; they serve as the reference set for normalizing
    // base columns.
    this.columns = new SqlCollection<SqlColumn>();
    // Go through all columns
    for (SqlColumn column : this.parser.getStatement().getColumns()) {
      // Only add columns of type SqlGeneralColumn and SqlConstantColumn
      if (column instanceof SqlGeneralColumn) {
        this.columns.add(column);
      }
      else if (column instanceof SqlConstantColumn) {
        this.columns.add(column);
      }
    }
  }

  /**
   * Returns true if this expression can be pushed to backend database, false
   * otherwise.
   *
   * @param expr Source expression
   * @param resolver function resolver to resolve server side functions
   * @return True, if expression is pushable, false otherwise.
   */
  @SuppressWarnings("rawtypes")
  private boolean isPushable(final SqlExpression expr,
                             final IFunctionResolver resolver) {
    // Plain columns and values are always pushable. Operations and conditions are pushable only if
    // both of their sides are.
    if (expr instanceof SqlGeneralColumn) {
      return true;
    }
    else if (expr instanceof SqlConstantColumn) {
      return true;
    }
    else if (expr instanceof SqlValueExpression) {
      return true;
    }
    else if (expr instanceof SqlOperationColumn) {
      SqlOperationColumn op =(SqlOperationColumn)expr;
      SqlOperationExpression opex = (SqlOperationExpression) op.getExpr();
      return isPushable(opex.getLeft(), resolver) &&
              isPushable(opex.getRight(), resolver);
    }
    else if (expr instanceof SqlCondition) {
      SqlCondition sqlCond = (SqlCondition) expr;
      return isPushable(sqlCond.getLeft(), resolver) &&
              isPushable(sqlCond.getRight(), resolver);
    }
    else if (expr instanceof SqlConditionNot) {
      SqlConditionNot notCond = (SqlConditionNot) expr;
      return isPushable(notCond.getCondition(), resolver);
    }
    else if (expr instanceof SqlCriteria) {
      return isPushable(((SqlCriteria)expr).getLeft(), resolver) &&
              isPushable(((SqlCriteria)expr).getRight(), resolver);
    }
    else if (expr instanceof SqlFormulaColumn) {
      SqlFormulaColumn formula = (SqlFormulaColumn)expr;
      // a function without server side implementation is not pushable
      if (!resolver.isServerSideFunction(table, formula)) {
        return false;
      }
    }
    // Expression kinds not listed above fall through as pushable.
    return true;
  }
  
  @Override
  @SuppressWarnings({"rawtypes", "unchecked"})
  public <T> SqlCollection<T> modifyCollection(final SqlCollection<T> ec)
          throws Exception {
    // Do nothing - if current clause not is COLUMNS
    if (this.clause != CLAUSE_TYPE.COLUMNS) {
      // Only the top-level select list is rewritten; other clauses are returned unchanged.
      return ec;
    }
    // Do nothing - if the stack is not empty and current clause is not NONE
    if (!this.statusStack.empty()) {
      // A non-empty stack whose top clause is not NONE means this list belongs to a nested
      // construct, so it is left as is.
      if (this.statusStack.peek().Clause != CLAUSE_TYPE.NONE) {
        return ec;
      }
    }
    
    boolean modified = false;

    SqlCollection<T> newec = new SqlCollection<T>();
    SqlCollection<SqlColumn> test = new SqlCollection<SqlColumn>();
    for (T ce : ec) {
      boolean addExpression = false;
      // Keep all columns that are not formulas
      if (!(ce instanceof SqlFormulaColumn)) {
        addExpression = true;
      }
      // Add to new collection if it is "safe" aggregation like (e.g. COUNT(*), MIN, ...)
      if (!addExpression && 
          (ce instanceof SqlFormulaColumn) &&
          SqlUtilities.isKnownAggragation(((SqlColumn) ce).getColumnName())) {
        addExpression = true;
      }
      // Add expression to new collection, if it is pushable
      if (!addExpression && this.isPushable((SqlExpression) ce, this.resolver)) {
        addExpression = true;
      }
      // add the expression itself to new collection
      if (addExpression) {
        if(this.distinct) {
          this.matcher.setColumn((SqlColumn) ce);
          test.clear();
          // Only general columns can match in ColumnMatcher, so constant columns and formulas are
          // never treated as duplicates.
          SqlUtilities.fetchElement((SqlCollection) newec, test, this.matcher);
          if (0 == test.size()) {
            newec.add(ce);
          }
        } else {
          newec.add(ce);
        }
        // Kept expressions do not set modified; if every entry is kept, the original collection is
        // returned.
        continue;
      }
      // Get columns from expr
      SqlCollection<SqlColumn> exprColumns = this.collectBaseColumns(
              (SqlExpression) ce, this.columns, this.resolver);
      // Go through all found columns
      for (SqlColumn column : exprColumns) {
        if(this.distinct) {
          this.matcher.setColumn(column);
          test.clear();
          SqlUtilities.fetchElement((SqlCollection) newec, test, this.matcher);
          if (0 == test.size()) {
            newec.add((T) column);
          }
        }
        else {
          newec.add((T)column);
        }
      }
      // After the aliased expression is removed from the select list, GROUP BY and ORDER BY
      // entries that refer to its alias are rewritten against the expression, using a throwaway
      // select that holds only that column.
      if((ce instanceof SqlColumn) && ((SqlColumn)ce).hasAlias()) {
        SqlQueryStatement query = (SqlQueryStatement) statement;
        if (query.getGroupBy().size() > 0) {
          ClauseAliasResolver clauseAliasResolver = new ClauseAliasResolver(
                  null, null, CLAUSE_TYPE.GROUPBY);
          SqlSelectStatement stat = new SqlSelectStatement(null);
          stat.setTable(SqlTable.createBuilder("").build());
          SqlCollection<SqlColumn> cl = new SqlCollection<SqlColumn>();
          cl.add((SqlColumn)ce);
          stat.setColumns(cl);
          stat.setGroupByClause(query.getGroupBy(), query.getEachGroupBy());
          clauseAliasResolver.visitChain(stat, null);
          ((SqlSelectStatement)statement).setGroupByClause(stat.getGroupBy(),
                  query.getEachGroupBy());
        }
        if (query.getOrderBy().size() > 0) {
          // The ORDER BY pass is also built with CLAUSE_TYPE.GROUPBY.
          ClauseAliasResolver clauseAliasResolver = new ClauseAliasResolver(
                  null, null, CLAUSE_TYPE.GROUPBY);
          SqlSelectStatement stat = new SqlSelectStatement(null);
          stat.setTable(SqlTable.createBuilder("").build());
          SqlCollection<SqlColumn> cl = new SqlCollection<SqlColumn>();
          cl.add((SqlColumn)ce);
          stat.setColumns(cl);
          stat.setOrderBy(query.getOrderBy());
          clauseAliasResolver.visitChain(stat, null);
          query.setOrderBy(stat.getOrderBy());
        }
      }
  
      // Modification occurred
      modified = true;
    }
    // Was a modification not needed, return original collection else modified.
    return modified ? newec : ec;
  }

  /**
   * Collects all columns in above expression.
   *
   * @param expr The expression to traverse for columns.
   * @param columns Available table columns.
   * @param resolver function resolver to resolve server side functions
   * @return SqlCollection of columns.
   */
  @SuppressWarnings("rawtypes")
  private SqlCollection<SqlColumn> collectBaseColumns(SqlExpression expr,
                                                      final SqlCollection<SqlColumn> columns,
                                                      final IFunctionResolver resolver)
          throws Exception {
    SqlCollection<SqlColumn> columnArr = new SqlCollection<SqlColumn>();
    // A pushable column is added to the result as is
    if ((expr instanceof SqlColumn) && (isPushable(expr, resolver))) {
      // A pushable column, including a server-side formula, is returned whole and is not split
      // into its parameters.
      columnArr.add((SqlColumn) expr);
      return columnArr;
    }
    else if (expr instanceof SqlFormulaColumn) {
      // go through all parameters of i.e.SUM(fee1-fee2)
      SqlFormulaColumn formulaExpr = (SqlFormulaColumn) expr;
      // Each parameter is searched recursively, so SUM(a-b) yields a and b.
      for (SqlExpression parameter : formulaExpr.getParameters()) {
        SqlCollection<SqlColumn> colls = collectBaseColumns(
                parameter, columns, resolver);
        // add all columns
        for (SqlColumn col : colls) {
          columnArr.add(col);
        }
      }
      return columnArr;
    }
    else if (expr instanceof SqlOperationColumn) {
      // Check if expr is a SqlOperationColumn to extract the
      // SqlOperationExpression
      SqlOperationColumn ex = (SqlOperationColumn) expr;
      // The operation column is unwrapped so that the SqlOperationExpression branch below handles
      // it.
      expr = ex.getExpr();
    }
    // Do we have a SqlOperationExpression?
    if (expr instanceof SqlOperationExpression) {
      SqlOperationExpression ex = (SqlOperationExpression) expr;

      // Iterate left
      SqlCollection<SqlColumn> colls = this.collectBaseColumns(
              ex.getLeft(), columns, resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        // Columns from both operands are normalized.
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }
      // Iterate right
      colls = this.collectBaseColumns(
              ex.getRight(), columns, resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }

      return columnArr;
    }
    else if (expr instanceof SqlGeneralColumn) {
      columnArr.add(ColumnNormalizer.normalizeColumn(
              (SqlGeneralColumn) expr, columns));

      return columnArr;
    }
    else if (expr instanceof SqlCriteria) {
      // Iterate left
      SqlCollection<SqlColumn> colls = this.collectBaseColumns(
              ((SqlCriteria) expr).getLeft(), columns, resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }
      // Iterate right
      colls = this.collectBaseColumns(
              ((SqlCriteria) expr).getRight(), columns, resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }

      return columnArr;
    }
    else if (expr instanceof SqlCondition) {
      // Iterate left
      SqlCollection<SqlColumn> colls = this.collectBaseColumns(
              ((SqlCondition) expr).getLeft(), columns, resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }
      // Iterate right
      colls = this.collectBaseColumns(((SqlCondition) expr).getRight(), columns,
              resolver);
      // Add found columns
      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }

      return columnArr;
    }
    else if (expr instanceof SqlConditionNot) {
      // Iterate inner condition
      SqlCollection<SqlColumn> colls = this.collectBaseColumns(((SqlConditionNot) expr).getCondition(),
              columns, resolver);

      for (SqlColumn coll : colls) {
        columnArr.add(ColumnNormalizer.normalizeColumn(coll, columns));
      }

      return columnArr;
    }
    // Any other expression kind contributes no columns.
    return columnArr;
  }

  /**
   * Class matching general {@link SqlColumn}s with same alias, column name,
   * {@code TableName} and {@code TableAlias}.
   *
   * @param <T>   Type of SQL Table column.
   */
  static class ColumnMatcher<T extends SqlColumn> implements
          ISqlElementComparable {

    private SqlColumn column;

    public void setColumn(final SqlColumn col) {
      this.column = col;
    }

    public int matches(final T item) {
      if ((null == item) || (null == this.column)) {
        return -1;
      }
      if (!(item instanceof SqlGeneralColumn)) {
        return -1;
      }
      if (!StringUtils3.areEqual(this.column.getAlias(), item.getAlias())) {
        return -1;
      }
      if (!StringUtils3.areEqual(this.column.getColumnName(), item.
              getColumnName())) {
        return -1;
      }
      // Two columns with no table match. If only one of them has a table, they do not match.
      if ((null == this.column.getTable()) && (null == item.getTable())) {
        return 0;
      }
      else if ((null == this.column.getTable()) || (null == item.getTable())) {
        return -1;
      }
      if (!StringUtils3.areEqual(this.column.getTable().getAlias(), item.
              getTable().getAlias())) {
        return -1;
      }
      if (!StringUtils3.areEqual(this.column.getTable().getName(), item.
              getTable().getName())) {
        return -1;
      }
      return 0;
    }

    @Override
    public int compareTo(final ISqlElement element) {
      @SuppressWarnings("unchecked")
      T value = (T) element;

      return this.matches(value);
    }
  }
}
