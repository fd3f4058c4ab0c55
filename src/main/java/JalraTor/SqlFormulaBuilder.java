/*
 * Converts a parsed SQL expression tree into a tree of formula objects by recursive descent, where
 * build dispatches on the runtime expression type and calls itself on each child. Function-call
 * columns go through buildFormulaColumn, which maps known function names to dedicated formula
 * classes. CASE columns go through buildCaseFormula, which splits the flat parameter list into a
 * main expression, WHEN/THEN pairs and an optional ELSE. The builder has no instance fields, so
 * the shared INSTANCE can serve any caller.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.IFormula;
import cdata.sql.IFormulaBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlIntervalExpression;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.List;

public class SqlFormulaBuilder implements IFormulaBuilder {
    public static SqlFormulaBuilder INSTANCE = new SqlFormulaBuilder();
    
    @Override
    public IFormula build(SqlExpression expressios) throws Exception {
        // The instanceof checks run in order, so when an expression matches more than one type,
        // the earlier branch decides which formula it becomes.
        if (expressios instanceof SqlValueExpression)
            return new ConstantFormula(expressios.evaluate());
        if (expressios instanceof SqlOperationExpression) {
            SqlOperationExpression e = (SqlOperationExpression) expressios;
            IFormula left = build(e.getLeft());
            SqlOperationType operator = e.getOperator();
            IFormula right = build(e.getRight());
            return new BinaryFormula(left, operator, right);
        }
        if (expressios instanceof SqlCriteria) {
            SqlCriteria criteria = (SqlCriteria) expressios;
            // A FALSE comparison becomes a constant FALSE, and neither of its sides is built.
            if (criteria.getOperator() == ComparisonType.FALSE)
                return new ConstantFormula(new SqlValue( SqlValueType.BOOLEAN, "FALSE"));
            IFormula left = build(criteria.getLeft());
            ComparisonType operator = criteria.getOperator();
            // A list on the right, as in an IN list, is built element by element and passed as a
            // list, so "x IN (1, 2, 3)" gives one ComparisonFormula holding three constant
            // formulas.
            if (criteria.getRight() instanceof SqlExpressionList) {
                SqlExpression[] expressions = ((SqlExpressionList) criteria.getRight()).getExprList();
                List<IFormula> formulas = new ArrayList<IFormula>(expressions.length);
                for (int i = 0; i < expressions.length; i++)
                    formulas.add(build(expressions[i]));
                return new ComparisonFormula(left, operator, formulas);
            }
            IFormula right = build(criteria.getRight());
            return new ComparisonFormula(left, operator, right);
        }
        if (expressios instanceof SqlFormulaColumn)
            return buildFormulaColumn((SqlFormulaColumn) expressios);
        if (expressios instanceof SqlGeneralColumn) {
            SqlGeneralColumn c = (SqlGeneralColumn) expressios;
            return new ColumnFormula(c);
        }
        if (expressios instanceof SqlConstantColumn)
            return buildConstantColumn((SqlConstantColumn) expressios);
        if (expressios instanceof SqlOperationColumn) {
            SqlOperationColumn c = (SqlOperationColumn) expressios;
            // The operation column itself leaves no node in the result; only its inner expression
            // is built.
            return build(c.getExpr());
        }
        // This check comes before the general SqlCondition check, so if a NOT condition is also a
        // SqlCondition, it becomes a NotFormula and not a LogicalFormula.
        if (expressios instanceof SqlConditionNot) {
            SqlConditionNot condNot = (SqlConditionNot) expressios;
            return new NotFormula(build(condNot.getCondition()));
        }
        if (expressios instanceof SqlCondition) {
            SqlCondition condition = (SqlCondition) expressios;
            IFormula left = build(condition.getLeft());
            SqlLogicalOperator op = condition.getLogicOp();
            IFormula right = build(condition.getRight());
            return new LogicalFormula(left, op, right);
        }
        if (expressios instanceof SqlSubQueryColumn) {
            SqlSubQueryColumn subQCol = (SqlSubQueryColumn) expressios;
            return new ColumnFormula(subQCol);
        }
        if (expressios instanceof SqlSubQueryExpression) {
            SqlSubQueryExpression subQExp = (SqlSubQueryExpression) expressios;
            // The subquery is wrapped into a column, so it takes the same ColumnFormula path as a
            // subquery column.
            SqlSubQueryColumn subQCol = new SqlSubQueryColumn(subQExp);
            return new ColumnFormula(subQCol);
        }
        if (expressios instanceof SqlIntervalExpression) {
            // When the option is off, an interval expression matches none of the later checks
            // unless it is also a literal or EXISTS condition, and so ends in the
            // unsupported-expression error.
            if (DataAccessProvider.optionBuilder.getConfigAsBoolean(DbOptions.SupportIntervalExpressions, false)) {
                SqlIntervalExpression intervalExpression = (SqlIntervalExpression) expressios;
                return new IntervalFormula(intervalExpression);
            }
        }
        if (expressios instanceof SqlLiteralExpression) {
            SqlLiteralExpression literalExpression = (SqlLiteralExpression) expressios;
            return new LiteralFormula(literalExpression.getLiteralValue());
        }
        if (expressios instanceof SqlConditionExists) {
            SqlConditionExists condition = (SqlConditionExists) expressios;
            // The EXISTS subquery is wrapped twice, first as an expression and then as a column,
            // to reach the ColumnFormula form.
            SqlSubQueryExpression subQExp = new SqlSubQueryExpression(condition.getSubQuery());
            SqlSubQueryColumn subQCol = new SqlSubQueryColumn(subQExp);
            return new ColumnFormula(subQCol);
        } 
        // A null fails every instanceof test, so it only arrives here, and null comes back.
        if (expressios == null)
            return (IFormula) null;
        throw ErrorFactory4.create("Formula",  "Unsupported expression.", new Object[0]);
    }
    
    protected IFormula buildCaseFormula(SqlFormulaColumn sqlExpression) throws Exception {
        SqlCollection pList = sqlExpression.getParameters();
        IFormula mainExpression = null;
        if (pList.size() == 0)
            throw ErrorFactory4.create("Formula",  "Invalid CASE clause.", new Object[0]);
        // Parameter 0 is the main expression, which may be null, and the remaining parameters form
        // WHEN/THEN pairs plus an optional trailing ELSE, so (size - 1) / 2 is the number of
        // pairs.
        List<LogicalOrFormula> conditions = new ArrayList<LogicalOrFormula>((pList.size() - 1) / 2);
        SqlExpression first = (SqlExpression) pList.get(0);
        if (first != null)
            mainExpression = build(first);
        LogicalOrFormula elseExpression = null;
        int i = 1;
        // With six parameters [main, c1, t1, c2, t2, else], passes at i = 1 and i = 3 build both
        // pairs and leave i = 5. That index is below 6, so it is taken as ELSE; with five
        // parameters, i stops at 5 and no ELSE is built.
        while (i + 1 < pList.size()) {
            IFormula cnd = build((SqlExpression) pList.get(i++));
            if (i >= pList.size())
                throw ErrorFactory4.create("Formula",  "It expects the THEN clause.", new Object[0]);
            IFormula then = build((SqlExpression) pList.get(i++));
            conditions.add(new LogicalOrFormula(cnd, then));
        }
        if (i < pList.size()) {
            IFormula elseCondition = build((SqlExpression) pList.get(i));
            // ELSE is stored as a branch whose condition is the constant TRUE, so it can be
            // handled like any other branch.
            elseExpression = new LogicalOrFormula(ConstantFormula.TRUE_VALUE, elseCondition);
        }
        return new CaseFormulaColumn(sqlExpression, mainExpression, conditions, elseExpression);
    }
    
    protected IFormula buildConstantColumn(SqlConstantColumn column) throws Exception {
        return (IFormula) new ConstantFormula(column.evaluate());
    }
    
    protected IFormula buildFormulaColumn(SqlFormulaColumn column) throws Exception {
        String formulaName = column.getColumnName();
        // CASE is matched before the parameters are built, so its parameters are built only by
        // buildCaseFormula, which lays them out differently.
        if (StringUtils3.equalsIgnoreCase("CASE", formulaName))
            return buildCaseFormula(column);
        SqlCollection sqlParameters = column.getParameters();
        List<IFormula> parameters = new ArrayList<IFormula>(sqlParameters.size());
        // Every parameter is built here, before the name is matched, so each formula class below
        // receives them already built.
        for (int i = 0; i < sqlParameters.size(); i++)
            parameters.add(build((SqlExpression) sqlParameters.get(i)));
        // Function names are compared without regard to case, so "cast" and "Cast" both reach
        // CastFunction2.
        if (StringUtils3.equalsIgnoreCase("CAST", formulaName))
            return new CastFunction2(column, parameters);
        if (StringUtils3.equalsIgnoreCase("GREATEST", formulaName))
            return new GreatestFunction(column, parameters);
        // LEAST uses the GREATEST formula class, and the name passed with it selects the other
        // comparison.
        if (StringUtils3.equalsIgnoreCase("LEAST", formulaName))
            return new GreatestFunction(column, "LEAST", parameters);
        if (StringUtils3.equalsIgnoreCase("ABS", formulaName))
            return new AbsFormula(column, parameters);
        if (StringUtils3.equalsIgnoreCase("POWER", formulaName))
            return new PowerFormula(column, parameters);
        if (StringUtils3.equalsIgnoreCase("EXPR", formulaName))
            return new ExpressionFormulaColumn(column, parameters);
        if (StringUtils3.equalsIgnoreCase("ISNULL", formulaName))
            return new NullCheckFormula(column, parameters);
        if (StringUtils3.equalsIgnoreCase("SUM", formulaName))
            return new SumFormulaColumn(column, parameters);
        if (StringUtils3.equalsIgnoreCase("AVG", formulaName))
            return new AvgFormulaColumn(column, parameters);
        if (StringUtils3.equalsIgnoreCase("NEGATE", formulaName)) {
            return new NegateFormula(column, parameters);
        }
        
        if (StringUtils3.equalsIgnoreCase("_ROW_NUMBER_", formulaName)) {
            return new RowNumberFormula(column, parameters);
        }
        if (StringUtils3.equalsIgnoreCase("MOD", formulaName)) {
            return new ModFormula(column, parameters);
        }

        // The five JSON functions share one formula class, and formulaName tells it which of them
        // it runs.
        if (StringUtils3.equalsIgnoreCase("JSON_EXTRACT", formulaName) || StringUtils3.equalsIgnoreCase("JSON_COUNT", formulaName) || StringUtils3.equalsIgnoreCase("JSON_SUM", formulaName)
            || StringUtils3.equalsIgnoreCase("JSON_MIN", formulaName) || StringUtils3.equalsIgnoreCase("JSON_MAX", formulaName)) {
            return new StatefulFormulaColumn(column, formulaName, parameters);
        }


        
        // Any name not matched above becomes a generic FunctionFormula under the column's own
        // name, so an unknown function does not fail at this point.
        return new FunctionFormula(column, column.getColumnName(), parameters);
    }
}
