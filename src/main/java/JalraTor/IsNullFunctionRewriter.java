package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

/**
 * Rewrites the one-argument ISNULL(a), which tests for null, as CASE WHEN a IS NULL THEN 1 ELSE 0
 * END. The two-argument ISNULL, which replaces a null, is left as it is.
 */
final class IsNullFunctionRewriter
        implements ColumnResolver2 {

    private static final String ISNULL_FUNCTION = "ISNULL";

    @Override
    public SqlExpression resolveExpression(SqlColumn column)
            throws Exception {
        if (!StringUtils3.equalsIgnoreCase(ISNULL_FUNCTION, column.getColumnName()))
            return column;

        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        SqlCollection caseFormula = new SqlCollection();

        // no CASE operand
        caseFormula.add(null);

        caseFormula.add(
                new SqlCriteria(
                        formula.getParameters().get(0),
                        ComparisonType.IS,
                        new SqlValueExpression(SqlValue.getNullValueInstance()))
        );
        caseFormula.add(new SqlValueExpression(SqlValueType.NUMBER, "1"));

        // ELSE
        caseFormula.add(new SqlValueExpression(SqlValueType.NUMBER, "0"));

        return column.hasAlias()
                ? new SqlFormulaColumn("CASE", formula.getAlias(), caseFormula)
                : new SqlFormulaColumn("CASE", caseFormula);
    }

    @Override
    public boolean isResolvable(SqlColumn column) {
        if (!(column instanceof SqlFormulaColumn))
            return false;

        SqlFormulaColumn formula = (SqlFormulaColumn) column;
        return StringUtils3.equalsIgnoreCase(ISNULL_FUNCTION, formula.getColumnName())
                && 1 == formula.getParameters().size();
    }
}
