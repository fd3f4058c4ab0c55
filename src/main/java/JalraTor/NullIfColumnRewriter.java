package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

/**
 * Rewrites NULLIF(a, b) as an equivalent CASE expression so that it can run where NULLIF itself is
 * not available.
 */
final class NullIfColumnRewriter
        implements ColumnResolver2 {

    private static final String NULLIF_FUNCTION = "NULLIF";

    @Override
    public SqlExpression resolveExpression(SqlColumn column)
            throws Exception {
        // Any other column is returned unchanged. The cast below relies on isResolvable having
        // confirmed a formula with two parameters.
        if (!StringUtils3.equalsIgnoreCase(NULLIF_FUNCTION, column.getColumnName()))
            return column;

        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        SqlCollection caseFormula = new SqlCollection();

        // add in CASE portion of formula
        caseFormula.add(null);

        // add in WHEN portion of formula
        caseFormula.add(
                new SqlCondition(
                        new SqlCriteria(
                                formula.getParameters().get(0),
                                ComparisonType.IS,
                                new SqlValueExpression(SqlValue.getNullValueInstance())),
                        SqlLogicalOperator.And,
                        new SqlCriteria(
                                formula.getParameters().get(1),
                                ComparisonType.IS,
                                new SqlValueExpression(SqlValue.getNullValueInstance())))
        );

        // add in THEN portion of formula if both values are null
        caseFormula.add(
                new SqlValueExpression(SqlValue.getNullValueInstance())
        );

        // add in WHEN portion of formula to compare if one value is null
        caseFormula.add(
                new SqlCondition(
                        new SqlCriteria(
                                formula.getParameters().get(0),
                                ComparisonType.IS,
                                new SqlValueExpression(SqlValue.getNullValueInstance())),
                        SqlLogicalOperator.Or,
                        new SqlCriteria(
                                formula.getParameters().get(1),
                                ComparisonType.IS,
                                new SqlValueExpression(SqlValue.getNullValueInstance())))
        );

        // add in THEN portion of formula if either value is null
        caseFormula.add(
                formula.getParameters().get(0)
        );

        // add in WHEN portion of formula if the values are not equal
        caseFormula.add(
                new SqlCriteria(
                        formula.getParameters().get(0),
                        ComparisonType.NOT_EQUAL,
                        formula.getParameters().get(1))
        );

        // add in THEN portion of formula if the values are not equal
        caseFormula.add(
                formula.getParameters().get(0)
        );

        // add in ELSE portion of formula
        caseFormula.add(
                new SqlValueExpression(SqlValue.getNullValueInstance())
        );

        // Keeps the original alias so the output column name is unchanged.
        return column.hasAlias()
                ? new SqlFormulaColumn("CASE", formula.getAlias(), caseFormula)
                : new SqlFormulaColumn("CASE", caseFormula);
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        // Only a NULLIF formula with exactly two arguments is rewritten; any other arity is left
        // as it is.
        if (!(column instanceof SqlFormulaColumn))
            return false;

        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        return StringUtils3.equalsIgnoreCase(NULLIF_FUNCTION, formula.getColumnName())
                && 2 == formula.getParameters().size();
    }
}
