/*
 * Rewrites SELECT DISTINCT into GROUP BY form while visiting statements, changing each select in
 * place. A union is split and each side is visited. Each select first has its nested queries
 * handled by NestedQueryVisitor. A distinct select that aggregates is wrapped as a derived table
 * and grouped by its output aliases, with its ORDER BY terms remapped through ColumnMatcher. A
 * distinct select with no grouping and no windowed columns simply gets a GROUP BY of its own
 * columns.
 */
package JalraTor;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

final class DistinctRewriter extends MetadataVisitor
{

    public DistinctRewriter(MetadataVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
    }

    @Override
    public void visit(SqlStatement statement, IDataMetadata metadata) throws Exception
    {
        if(statement instanceof SqlSelectUnionStatement)
        {
            // Each side of a union is rewritten on its own; the union node gets no nested-query
            // pass, so that pass runs only on the selects under it.
            visit(((SqlSelectUnionStatement)statement).getLeft(), metadata);
            visit(((SqlSelectUnionStatement)statement).getRight(), metadata);
            return;
        }
        // Nested queries are handed to NestedQueryVisitor before anything at this level changes.
        NestedQueryVisitor visitor = new NestedQueryVisitor(this, errors, metadata);
        statement.accept(visitor);
        // Any statement that is not a union is treated as a select; a select with no table is left
        // as it is.
        SqlSelectStatement select = (SqlSelectStatement)statement;
        if(null == select.getTable())
            return;
        // DISTINCT cannot be grouped at the same level as aggregates, so the query moves into a
        // derived table and the outer query groups by its aliases. Example: SELECT DISTINCT
        // COUNT(x) AS c FROM t becomes roughly SELECT c FROM (SELECT COUNT(x) AS c FROM t) t GROUP
        // BY c.
        if(select.isDistinct() && SqlQueryChecks.anyColumnAggregated(select.getColumns()))
        {
            SqlCollection orderBy = select.getOrderBy();
            if(null != orderBy && orderBy.size() > 0)
            {
                // The loop works on a clone, so the early return below leaves the statement's
                // ORDER BY untouched; only a fully matched list is stored.
                orderBy = orderBy.clone();
            
                ColumnMatcher matcher = new ColumnMatcher();
                matcher.setColumns(select.getColumns());
                for(int i = 0; i < orderBy.size(); i++)
                {
                    SqlOrderSpec spec = (SqlOrderSpec)orderBy.get(i);
                    SqlExpression expr = spec.getExpr();
                    // An ORDER BY term that matches no output column could not be written over the
                    // derived table, so the whole rewrite is abandoned and DISTINCT stays.
                    if(!matcher.matches(expr, null))
                        return;
                    // A term whose SQL equals a formula column's SQL is swapped for that column's
                    // alias, so ORDER BY COUNT(x) becomes ORDER BY c; any other term comes back
                    // unchanged and is not replaced.
                    SqlExpression expr2 = matcher.combine(expr, null);
                    if(expr2 != expr)
                        orderBy.set(i, new SqlOrderSpec(expr2, spec.getOrder(), spec.isNullsFirst(), spec.hasNulls()));
                }

                select.setOrderBy(orderBy);
            }
            // The original columns go into the inner query; the outer list refers to them only by
            // alias, and the same alias references become the GROUP BY.
            SqlCollection columns = new SqlCollection();
            SqlCollection aliasColumns = new SqlCollection();
            for(SqlColumn column : select.getColumns())
            {
                aliasColumns.add(column);
                columns.add(new SqlGeneralColumn(column.getAlias()));
            }

            SqlCollection groupByColumns = new SqlCollection();
            for(SqlColumn column : (SqlCollection<SqlColumn>)columns)
                groupByColumns.add(column);

            // The inner statement carries the original columns, criteria, HAVING, grouping, table
            // and parameters, and the derived table takes the original table's alias.
            SqlTable nestedTable = SqlTable.createNestedQueryBuilder(new SqlSelectStatement(aliasColumns, select.getHavingClause(), select.getCriteria(), new SqlCollection(), select.getGroupBy(), select.getEachGroupBy(), select.getTable(), select.getParameterList(), select.getFromLast(), null, null, false, select.getDialectProcessor())).setAlias(select.getTable().getAlias()).build();
            select.setColumns(columns);
            select.setGroupByClause(groupByColumns, select.getEachGroupBy());
            select.setTable(nestedTable);
            select.setDistinct(false);
            // Criteria and HAVING now live in the inner query, so clearing them here keeps them
            // from being applied twice.
            select.setCriteria(null);
            select.setHavingClause(null);
            return;
        }
        // Without aggregates, DISTINCT over the selected columns gives the same rows as GROUP BY
        // over them; this is skipped when a GROUP BY already exists or any column is windowed.
        if(select.isDistinct() && 0 == select.getGroupBy().size() && !SqlQueryChecks.anyColumnWindowed(select.getColumns()))
        {
            SqlCollection groupByColumns = select.getGroupBy();
            for(SqlColumn column : select.getColumns())
            {
                // Aliased columns are grouped by alias, and all others by the column expression
                // itself.
                if(column.hasAlias())
                    groupByColumns.add(new SqlGeneralColumn(column.getAlias()));
                else
                    groupByColumns.add(column);
            }
            select.setDistinct(false);
            select.setGroupByClause(groupByColumns, select.getEachGroupBy());
        }
    }

    /**
     * Tests whether an expression is one of the select's output columns and maps it to that
     * column's alias. setColumns must be called before matches or combine, and columnSqls is kept
     * parallel to columns by index.
     */
    class ColumnMatcher implements SqlExpressionOperations
    {

        public void setColumns(SqlCollection<SqlColumn> columns)
        {
            this.columns = columns;
            columnSqls = new ArrayList();
            for(SqlColumn column : columns)
            {
                boolean auto = false;
                try
                {
                    // Only formula columns get SQL text. Other columns, and any the builder fails
                    // on, store null so the indexes stay aligned with columns.
                    if(builder != null && (column instanceof SqlFormulaColumn))
                    {
                        columnSqls.add(builder.buildExpr(column));
                        auto = true;
                    }
                }
                catch(Exception e) {}
                if(!auto)
                    columnSqls.add(null);
            }

        }

        @Override
        public boolean matches(SqlExpression expr, SqlExpression parentExpr)
        {
            // Without a builder nothing matches, so any ORDER BY makes the caller abandon the
            // rewrite.
            if(builder == null)
                return false;
            if(!(expr instanceof SqlColumn))
                return false;
            if(expr instanceof SqlGeneralColumn)
            {
                SqlGeneralColumn column = (SqlGeneralColumn)expr;
                for(int i = 0; i < columns.size(); i++)
                {
                    SqlColumn column2 = columns.get(i);
                    // A plain column matches on alias name; if no alias matches, it still falls
                    // through to the SQL-text comparison.
                    if(StringUtils3.isSameName(column.getAlias(), column2.getAlias()))
                        return true;
                }

            }
            String exprSql;
            try
            {
                exprSql = builder.buildExpr(expr);
            }
            catch(Exception e)
            {
                return false;
            }
            for(int i = 0; i < columns.size(); i++)
            {
                String sql = columnSqls.get(i);
                // Null entries skip non-formula columns, so the text comparison can only find
                // formula columns.
                if(!StringUtils3.isNullOrEmpty(sql) && exprSql.equals(sql))
                    return true;
            }

            return false;
        }

        @Override
        public SqlExpression combine(SqlExpression expr, SqlExpression parentExpr)
        {
            if(builder == null)
                return expr;
            if(!(expr instanceof SqlColumn))
                return expr;
            String exprSql;
            try
            {
                exprSql = builder.buildExpr(expr);
            }
            catch(Exception e)
            {
                return expr;
            }
            for(int i = 0; i < columns.size(); i++)
            {
                SqlColumn column = columns.get(i);
                String sql = columnSqls.get(i);
                if(!StringUtils3.isNullOrEmpty(sql) && exprSql.equals(sql))
                    return new SqlGeneralColumn(column.getAlias());
            }

            return expr;
        }

        private SqlCollection<SqlColumn> columns;

        private ArrayList<String> columnSqls;

        private SqlBuilder builder;

        public ColumnMatcher()
        {
            columns = null;
            columnSqls = null;
            builder = null;
            try
            {
                // builder stays null when createBuilder throws; then matches returns false and
                // combine returns its input.
                builder = SqlBuilder.createBuilder();
            }
            catch(Exception e) { }
        }
    }

}
