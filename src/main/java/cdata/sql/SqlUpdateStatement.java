/*
 * Parses and holds an SQL UPDATE statement in one of two forms: a parenthesized column list
 * assigned from a subquery, or comma-separated column=value assignments followed by an optional
 * output clause and FROM tables. Both forms then read the WHERE clause and options. The tokenizing
 * constructor consumes tokens in a fixed order and stores the target table, assigned columns,
 * criteria and any source query or FROM tables in fields. The getters, the visitor walk and
 * cloning all read those fields. A clone starts as a dialect-less instance whose fields copyFrom
 * then fills.
 */
package cdata.sql;

import JalraTor.ErrorFactory4;
import JalraTor.ExpressionUtil;
import JalraTor.StringUtils;
import JalraTor.StringUtils3;

/**
 * This class represents SqlUpdateQuery statements.
 */
public class SqlUpdateStatement extends SqlStatement {
    private SqlQueryStatement selectStatement;
    private SqlCollection<SqlColumn> columns;
    private SqlConditionNode criteria;
    /**
     * Starts as an empty collection so copyFrom can clone it without a null check; it is replaced
     * only when a FROM clause is parsed or setFromClause is called.
     */
    private SqlCollection<SqlTable> fromClause = new SqlCollection<SqlTable>();
    private SqlOutputClause outputClause;

    public SqlUpdateStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlOutputClause getOutputClause() {
        return outputClause;
    }

    public void setOutputClause(SqlOutputClause clause) {
        outputClause = clause;
    }

    public SqlUpdateStatement(SqlTokenizer sqlQuery, Dialect dialect) throws Exception {
        super(dialect);

        // - UPDATE
        sqlQuery.NextToken();

        // update statement with either
        // 1. constant data
        // 2. output of a query
        parseTableName(sqlQuery);

        // - SET
        SqlToken next = sqlQuery.LookaheadToken2();
        // SET is optional; the lookahead is re-read so the branch below tests the token after it.
        if (next.equals("SET")) {
            sqlQuery.NextToken();
            next = sqlQuery.LookaheadToken2();
        }

        // An opening parenthesis selects the column-list form, e.g. UPDATE t SET (a, b) = (SELECT
        // x, y FROM s).
        if (next.equals("(")) {
            // special version for column list followed by query

            // parse column list
            sqlQuery.NextToken();
            columns = SqlParser.parseColumnList(sqlQuery, this);
            sqlQuery.EnsureNextToken(SqlToken.Close.Value);

            // optional equal sign
            if (sqlQuery.LookaheadToken2().equals("=")) {
                sqlQuery.NextToken();
            }

            // parse subquery
            if (SqlParser.isQueryAhead(sqlQuery)) {
                // selectStatement is set only when a query follows; otherwise it stays null and
                // getSelect returns null.
                selectStatement = SqlParser.parseQuery(sqlQuery, dialect);

                // check column count
                if (selectStatement.getColumns().size() != columns.size()) {
                    throw sqlQuery.MalformedSql(ErrorFactory4.format("SQL column count does not match."));
                }

                // Column name '*' cannot be used in update subquery
                for (int i = 0; i < columns.size(); i++) {
                    // A star is rejected on either side because positional pairing needs explicit
                    // columns.
                    if ("*".equals(columns.get(i).getColumnName()) ||
                            "*".equals(selectStatement.getColumns().get(i).getColumnName())) {
                        throw ErrorFactory4.createException("QueryException", "Column name '*' cannot be used for UPDATE-SELECT query.");
                    }
                }
            }

            // WHERE
            criteria = SqlParser.parseWhereClause(sqlQuery, this);

            SqlParser.parseOptions(this, sqlQuery);
        } else {
            // standard syntax with SET column=value pairs
            parseAssignments(sqlQuery);

            // optional output clause
            outputClause = SqlParser.parseOutputClause(sqlQuery, this);

            // FROM
            if (sqlQuery.LookaheadToken2().equals("FROM")) {
                sqlQuery.NextToken();

                // A temporary select statement with no dialect collects the parsed FROM tables,
                // which are then kept as fromClause.
                SqlSelectStatement subquery = new SqlSelectStatement(null);
                SqlParser.parseFromClause(dialect, subquery, sqlQuery);

                fromClause = subquery.getTables();
            }

            // WHERE
            criteria = SqlParser.parseWhereClause(sqlQuery, this);

            SqlParser.parseOptions(this, sqlQuery);
        }
    }

    @Override
    public void accept(ISqlQueryVisitor visitor) throws Exception {
        // Visits in a fixed order: the statement itself, the target table, each assigned column,
        // then the criteria.
        visitor.visit(this);

        visitor.visit(table);

        for (SqlColumn column : columns) {
            visitor.visit(column);
        }

        visitor.visit(criteria);
    }

    @Override
    public SqlCollection<SqlColumn> getColumns() {
        // Falls back to the base class columns when none were parsed or set.
        if (columns != null)
            return columns;

        return super.getColumns();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setColumns(SqlCollection<? extends SqlColumn> _columns) {
        // The given collection is stored as is, so later changes to it are seen by this statement.
        columns = (SqlCollection<SqlColumn>) _columns;
    }

    @Override
    public SqlConditionNode getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(SqlConditionNode criteria) {
        this.criteria = criteria;
    }

    /**
     * Adds a condition to the current criteria
     *
     * @param condition The condition being added
     */
    @Override
    public void addCondition(SqlConditionNode condition) {
        // Example: with criteria a=1, adding b=2 gives (a=1) AND (b=2), with the new condition on
        // the right.
        if (criteria == null) {
            criteria = condition;
        } else {
            criteria = new SqlCondition(criteria, SqlLogicalOperator.And, condition);
        }
    }

    /**
     * In case of UPDATE-SELECT, returns the select statement to perform the update
     *
     * @return Query which provides data for update
     */
    public SqlQueryStatement getSelect() {
        return selectStatement;
    }

    public SqlCollection<SqlTable> getFromClause() {
        return fromClause;
    }

    public void setFromClause(SqlCollection<SqlTable> fromClause) {
        this.fromClause = fromClause;
    }

    @Override
    public Object clone() {
        // The dialect is null here; copyFrom supplies the rest of the state.
        SqlUpdateStatement statement = new SqlUpdateStatement(null);
        statement.copyFrom(this);
        return statement;
    }

    @Override
    protected void copyFrom(SqlStatement statement) {
        super.copyFrom(statement);

        SqlUpdateStatement updateStatement = (SqlUpdateStatement) statement;

        // Each nullable part is deep-copied so edits to the clone do not reach the source;
        // fromClause is cloned unconditionally, so it must not be null here.
        selectStatement = updateStatement.selectStatement == null ? null : (SqlQueryStatement) updateStatement.selectStatement.clone();
        columns = updateStatement.columns == null ? null : updateStatement.columns.clone();
        criteria = updateStatement.criteria == null ? null : (SqlConditionNode) updateStatement.criteria.clone();
        fromClause = updateStatement.fromClause.clone();
        outputClause = updateStatement.outputClause == null ? null : (SqlOutputClause) updateStatement.outputClause.clone();
    }

    private void parseTableName(SqlTokenizer sqlQuery) throws Exception {

        // get table
        SqlTable table = SqlParser.parseTable(sqlQuery, dialect);
        // An empty name means the tokens ran out before a table was found.
        if (StringUtils3.isNullOrEmpty(table.getName()))
            throw sqlQuery.MalformedSql(ErrorFactory4.format("Expected table name but statement ended prematurely."));

        tableName = table.getName();
        // Rebuilds the table from catalog, schema and name only, so other parsed details of the
        // table are not carried over.
        this.table = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tableName).build();
    }

    private void parseAssignments(SqlTokenizer sqlQuery) throws Exception {

        columns = new SqlCollection<SqlColumn>();
        do {
            // Peeked before parsing so the error message can quote the token that began a bad
            // expression.
            SqlToken colname = sqlQuery.LookaheadToken2();
            SqlExpression expr = SqlParser.parseExpression(sqlQuery, this);
            // Each assignment is parsed as a comparison whose left side must be a column: "a = 1"
            // passes, while "1 = a" fails here and "a > 1" fails the operator check below.
            if (!(expr instanceof SqlCriteria) || !(((SqlCriteria) expr).getLeft() instanceof SqlGeneralColumn)) {
                throw sqlQuery.MalformedSql(ErrorFactory4.format("Expected column=value expression but found '{0}'.", colname.Value));
            }

            if (((SqlCriteria) expr).getOperator() != ComparisonType.EQUAL) {
                throw sqlQuery.MalformedSql(ErrorFactory4.format("Expected '=' but found '{0}'.", ((SqlCriteria) expr).getOperatorAsString()));
            }

            SqlCriteria es = (SqlCriteria) expr;
            SqlGeneralColumn egc = (SqlGeneralColumn) es.getLeft();
            // A new column keeps the left side's table and name and carries the right side as its
            // value.
            SqlGeneralColumn gc = new SqlGeneralColumn(egc.getTable(), egc.getColumnName(), es.getRight());
            columns.add(gc);
            // A comma continues the list; any other token ends it and is left for the output
            // clause, FROM or WHERE.
            if (sqlQuery.LookaheadToken2().equals(","))
                sqlQuery.NextToken();
            else
                break;
        } while (true);
    }
}
