/*
 * Rewrites parsed SQL so that values which can be computed up front become literals. modifyColumn
 * and modifyExpression pass candidates to foldToConstant, which builds a formula through the
 * connection's formula builder and evaluates it only when its result is constant and, for
 * functions, when they are neither server-side nor aggregate. An EXISTS in the select list is
 * instead turned back into SQL text, checked with QueryScopeChecker, executed, and replaced by
 * true or false depending on whether a row came back. Anything not folded goes to the base
 * modifier unchanged. One lazily created evaluation context is shared by every fold.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IFormulaBuilder;
import cdata.sql.IFunction;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.ResultDataType;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Query modifier that turns constant formula columns into constant columns, constant
 * operations into values, and EXISTS conditions in the column list into boolean values.
 */
public class ConstantFoldingModifier extends SqlModifier {
    /**
     * Supplies the formula builder, the date formats for folded values, the connection for the
     * EXISTS statement and the evaluation context.
     */
    private final ConnectionContext connection;

    /**
     * Fetched once in the constructor; every fold builds its formula with it.
     */
    private IFormulaBuilder formulaBuilder;

    /**
     * Created on first use by getEvaluationContext and then reused, so the pre-evaluated values
     * seen by one fold are seen by every later one.
     */
    private FormulaEvaluationContext evaluationContext;

    public ConstantFoldingModifier(ConnectionContext connection) {
        super();

        this.connection = connection;
        this.formulaBuilder = connection.getFormulaBuilder();
    }

    @Override
    protected SqlExpression modifyExpression(SqlExpression expr) throws Exception {
        // A null from foldToConstant means the expression is not constant or its evaluation
        // failed; control then falls through to the base modifier.
        if ((expr instanceof SqlFormulaColumn) || (expr instanceof SqlOperationColumn) || (expr instanceof SqlOperationExpression)) {
            SqlValueExpression newValueExpr = foldToConstant(expr);
            if (newValueExpr != null) {
                return newValueExpr;
            }
        } else if ((expr instanceof SqlConditionExists) && (clause == CLAUSE_TYPE.COLUMNS)) {
            // Rewrite EXISTS operator in column list to a boolean value.
            SqlConditionExists existsCond = (SqlConditionExists) expr;
            SqlQueryStatement existsQuery = existsCond.getSubQuery();

            if (existsQuery != null) {
                SqlBuilder builder = SqlBuilder.createBuilder();
                // Parameter values are written into the SQL text because the statement is later
                // executed with a null parameter collection.
                builder.getBuildOptions().setResolveParameterValues(true);
                builder.setStatement(existsQuery);
                String queryStr = builder.build();

                BaseStatement2 statement = new SqlStatementFactory().createStatement(connection, 1, queryStr);

                // If the subquery is not reported as completely executable, nothing is run and the
                // EXISTS is left for the base modifier.
                if (canExecuteQuery(connection, statement)) {
                    IResultSet resultSet = null;
                    try {
                        resultSet = statement.execute((QueryParameterCollection) null);
                        // Only the first row is read: any row makes the value true, and an empty
                        // result makes it false.
                        if (resultSet.next()) {
                            return new SqlValueExpression(SqlValueType.BOOLEAN, "true");
                        } else {
                            return new SqlValueExpression(SqlValueType.BOOLEAN, "false");
                        }
                    } finally {
                        if (resultSet != null) {
                            try {
                                resultSet.close();
                            } catch (Exception ignored) {
                                // if the close threw an exception, we don't particularly care about that right now
                            }
                        }

                    }
                }
            }
        }

        return super.modifyExpression(expr);
    }

    /**
     * Checks whether the query scope checker reports the statement as completely executable.
     * Returns true when there is no parser or when the check fails with an exception.
     */
    private boolean canExecuteQuery(ConnectionContext context, BaseStatement2 stmt) {
        boolean canExecute = true;
        if (stmt != null && stmt.getParser() != null) {
            SqlParser parser = stmt.getParser();
            // The parser is wrapped in a SQLQuery and a DataStatement because the scope checker
            // takes a DataStatement.
            SQLQuery query = new SQLQuery(parser, 1);
            DataStatement statement = new DataStatement(context, query);

            QueryScopeChecker scopeChecker = new QueryScopeChecker(context);
            IQueryEvaluationResult result = null;
            try {
                result = scopeChecker.canExecute(statement);
            } catch (Exception e) {
                return true;
            }

            // Any result other than Complete blocks execution, so the caller keeps the original
            // EXISTS.
            if (result.getResultInfo() != ResultInfo.Complete) {
                canExecute = false;
            }
        }
        return canExecute;
    }

    @Override
    protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
        // Columns are folded only in the select column list; columns in other clauses go straight
        // to the base modifier.
        if (clause == CLAUSE_TYPE.COLUMNS) {
            if (column instanceof SqlGeneralColumn) {
                SqlGeneralColumn genCol = (SqlGeneralColumn) column;

                SqlExpression valueExpr = genCol.getValueExpr();
                if (valueExpr != null && valueExpr instanceof SqlFormulaColumn) {
                    // The column keeps its table and name; only its value expression is replaced
                    // by whatever modifyExpression returns, folded or not.
                    return new SqlGeneralColumn(genCol.getTable(), genCol.getColumnName(), modifyExpression(valueExpr));
                }
            } else if (column instanceof SqlFormulaColumn || column instanceof SqlOperationColumn) {
                SqlValueExpression newValueExpr = foldToConstant(column);
                if (newValueExpr != null) {
                    // The alias is carried over so the output column keeps its name after becoming
                    // a constant.
                    return new SqlConstantColumn(column.getAlias(), newValueExpr);
                }
            }
        }
        return super.modifyColumn(column);
    }

    /**
     * Returns a literal for the expression, or null when it cannot or should not be computed here.
     */
    private SqlValueExpression foldToConstant(SqlExpression expression) throws Exception {
        IFormula formula = formulaBuilder.build(expression);
        boolean canEvaluate;
        if (expression instanceof SqlFormulaColumn) {
            IFunction function = null;
            try {
                // A function that fails to resolve stays null, which makes canEvaluate false
                // instead of propagating the error.
                function = formula.getFunction(getEvaluationContext());
            } catch (Exception e) {
                // Ignore any exception here.
            }
            canEvaluate = function != null && !function.isServerSideFunction() && !function.isAggregateFunction() &&
                    formula.resultIsConstant();
        } else if (expression instanceof SqlOperationColumn || expression instanceof SqlOperationExpression) {
            canEvaluate = formula.resultIsConstant();
        } else {
            canEvaluate = false;
        }

        if (canEvaluate) {
            // Any exception from evaluation or type lookup is swallowed and null is returned,
            // leaving the expression unfolded.
            try {
                Object value = null;

                // Need to make sure not to evaluate the function twice
                if (expression instanceof SqlFormulaColumn) {
                    SqlFormulaColumn formulaColumn = (SqlFormulaColumn) expression;
                    // Only argument-less formula columns are looked up by column name among the
                    // pre-evaluated values; a stored null still leads to the evaluate call below.
                    if (formulaColumn.getParameters().size() == 0) {
                        if (getEvaluationContext().getPreEvaluateValues().containsKey(formulaColumn.getColumnName())) {
                            value = getEvaluationContext().getPreEvaluateValues().get(formulaColumn.getColumnName());
                        }
                    }
                }

                if (value == null) {
                    value = formula.evaluate(getEvaluationContext(), null);
                }

                ResultDataType resultType = formula.getResultDataType(getEvaluationContext());
                ResultDataType customType = null;
                // For CastFunction2 formulas the result type is also passed as the custom type, so
                // the literal keeps the cast's target type.
                if (formula instanceof CastFunction2) {
                    customType = resultType;
                }
                return new SqlValueExpression(new SqlValue(resultType.DataType, value, connection.getDateFormats(), customType));
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    private FormulaEvaluationContext getEvaluationContext() {
        if (evaluationContext == null) {
            // Built from the connection and the current statement field on the first call only.
            evaluationContext = new SqlEvalContext(connection, statement, null);
        }

        return evaluationContext;
    }
}
