/*
 * Base for query rewriters, each bound to one expression context. create picks a concrete rewriter
 * from the context's rank, and getQuery builds the rewritten statement once through the subclass's
 * rewriteQuery and then reuses it. Static helpers serve the subclasses: collectColumns walks an
 * expression tree to gather usable columns, wrapAsSubQuery nests a select inside an outer select,
 * and nextAlias hands out numbered alias names.
 */
package JalraTor;

import cdata.sql.IFunction;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public abstract class QueryRewriter {
  public QueryRewriter(ExpressionContext context) {
    this.context = context;
  }

  /**
   * The first call builds and stores the query. Later calls return that same statement and ignore
   * their request argument, even if it differs.
   */
  public SqlQueryStatement getQuery(QueryRequest request) throws Exception {
    if (cachedQuery == null) {
      cachedQuery = buildQuery(request);
    }
    return cachedQuery;
  }

  private SqlQueryStatement buildQuery(QueryRequest request) throws Exception {
    return rewriteQuery(this.context, request);
  }

  protected abstract SqlQueryStatement rewriteQuery(ExpressionContext context, QueryRequest request) throws Exception;

  public boolean needsRewrite() {
    return false;
  }

  /**
   * Gets the function resolver for the context's current statement from the connection and asks it
   * to resolve the formula column.
   */
  protected static IFunction resolveFunction2(SqlFormulaColumn func, ExpressionContext context) throws Exception {
    SqlStatement statement = context.getStatement4();
    return context.getConnection().getFunctionResolver(statement).resolveFunction(func);
  }

  /**
   * The outer query selects every column of the aliased nested table, uses the inner query's
   * dialect processor, and carries the given limit expression.
   */
  static SqlSelectStatement wrapAsSubQuery(SqlSelectStatement query, String tableAlias, SqlExpression queryLimitExpr) {
    SqlTable tbl = SqlTable.createNestedQueryBuilder(query).setAlias(tableAlias).build();
    SqlWildcardColumn cols = new SqlWildcardColumn((SqlTable)tbl.clone());
    SqlCollection<SqlColumn> colList = new SqlCollection<>();
    colList.add(cols);
    SqlSelectStatement queryWrapper = new SqlSelectStatement(query.getDialectProcessor());
    queryWrapper.setColumns(colList);
    queryWrapper.setTable(tbl);
    queryWrapper.setLimitExpr(queryLimitExpr);
    return queryWrapper;
  }

  protected static void collectColumns(
    SqlExpression expr,
    List<Object> refDepths,
    SqlCollection<SqlColumn> cols,
    ExpressionContext context,
    boolean onlyCollectReferences) throws Exception {
    // Literal values and subqueries contribute no columns, so the walk stops at them.
    if (expr instanceof SqlValueExpression || expr instanceof SqlSubQueryExpression) {
      return;
    }

    boolean btest = true;
    // In reference-only mode, an expression that is nested with respect to any entry of refDepths
    // is not collected directly. Its children are still walked below.
    if (onlyCollectReferences && refDepths != null) {
      for (Iterator iter = refDepths.iterator(); iter.hasNext(); ) {
        if (ExpressionContext.nestingOf(expr, iter.next()) != ExpressionContext.NestingLevel.NotNested) {
          btest = false;
          break;
        }
      }
    }

    // A formula that does not resolve to a server-side function is never taken whole; it is
    // reached only through its parameters.
    if (expr instanceof SqlFormulaColumn) {
      //functions are not collected unless they are explicitly supported
      if (!resolveFunction2((SqlFormulaColumn) expr, context).isServerSideFunction()) {
        btest = false;
      }
    }
    // An accepted column is added as one unit, and its parts are not visited.
    if (btest) {
      if (expr instanceof SqlColumn) {
        cols.add((SqlColumn) expr);
        return;
      }
    }

    // Children are walked with onlyCollectReferences set to the negation of btest. Below a
    // rejected node, only references are considered; below an accepted node that is not itself a
    // column, everything is.
    if (expr instanceof SqlFormulaColumn) {
      SqlFormulaColumn function = (SqlFormulaColumn) expr;
      for (SqlExpression param : function.getParameters()) {
        collectColumns(param, refDepths, cols, context, !btest);
      }
    } else if (expr instanceof SqlCondition) {
      SqlCondition simple = (SqlCondition) expr;
      collectColumns(simple.getLeft(), refDepths, cols, context, !btest);
      collectColumns(simple.getRight(), refDepths, cols, context, !btest);
    } else if (expr instanceof SqlCriteria) {
      SqlCriteria compound = (SqlCriteria) expr;
      collectColumns(compound.getLeft(), refDepths, cols, context, !btest);
      collectColumns(compound.getRight(), refDepths, cols, context, !btest);
    } else if (expr instanceof SqlConditionNot) {
      collectColumns(((SqlConditionNot) expr).getCondition(), refDepths, cols, context, !btest);
    } else if (expr instanceof SqlExpressionList) {
      for (SqlExpression subExpr : ((SqlExpressionList) expr).getExprList()) {
        collectColumns(subExpr, refDepths, cols, context, !btest);
      }
    }
  }

  /**
   * Offset and Limit share one rewriter type. Any rank not listed falls back to AliasRewriter, so
   * create never returns null.
   */
  public static QueryRewriter create(ExpressionContext context) {
    QueryRewriter result = null;
    switch (context.getRank()) {
      case NoTableSelectListItem:
        result = new SelectListExpander(context);
        break;
      case SubSelect:
        result = new SubSelectRewriter(context);
        break;
      case Full:
        result = new RowSetWrapper(context);
        break;
      case SelectListItem:
        result = new WrapperNode(context);
        break;
      case Join:
        result = new JoinNestingRewriter(context);
        break;
      case Where:
        result = new WhereRewriter(context);
        break;
      case Grouping:
        result = new AggregateRewriter(context);
        break;
      case Having:
        result = new HavingRewriter(context);
        break;
      case OrderBy:
        result = new SubQueryRewriter(context);
        break;
      case Union:
        result = new UnionRewriter(context);
        break;
      case Offset:
      case Limit:
        result = new PushdownRewriter(context);
        break;
      default:
        result = new AliasRewriter(context);
        break;
    }
    return result;
  }

  private ExpressionContext context;
  private SqlQueryStatement cachedQuery;

  /**
   * This counter is static, so numbering continues across all rewriters. For example,
   * nextAlias("t") returns t1000 and then t1001.
   */
  private static int aliasCounter = 1000;

  public static String nextAlias(String baseName) {
    return baseName + aliasCounter++;
  }

  public class ExpressionColumns {
    public void put(SqlExpression expr, SqlCollection<SqlColumn> columns) {
      columnMap.put(expr, columns);
    }

    public SqlCollection<SqlColumn> get(SqlColumn ref) {
      return this.columnMap.containsKey(ref) ? this.columnMap.get(ref) : null;
    }

    private Hashtable<SqlExpression, SqlCollection<SqlColumn>> columnMap = new Hashtable<>();
  }


  public static final String idChars = "HPC0123456789";
}
