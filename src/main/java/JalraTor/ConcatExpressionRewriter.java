package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;

/**
 * Rewrites nested concatenation operations into a single CONCAT function call,
 * rewriting each operand through ExpressionRewriter.rewriteExpression() with this
 * rewriter.
 */
final class ConcatExpressionRewriter implements SqlExpressionOperations {
    /**
     * A null collection makes the walk a pure check, so matching allocates nothing and adds no
     * operands.
     */
    @Override
    public boolean matches(SqlExpression current, SqlExpression parentCondition) {
        return collectConcatOperands(current, null);
    }

    /**
     * Collects all operands of a nested concatenation into the provided
     * collection.
     *
     * @param expr
     *        The expression to collect.
     *        
     * @param expressions
     *        The collection to store the operands of the concat function
     *        into, or null to only check whether the expression is a
     *        concatenation.
     *        
     * @return true if the expression and all of its nested operations are
     *         concatenations; otherwise false.
     */
    private boolean collectConcatOperands(
            SqlExpression expr,
            SqlCollection<SqlExpression> expressions) {
        SqlOperationExpression opExpr = null;
        if (expr instanceof SqlOperationColumn)
            opExpr = (SqlOperationExpression)((SqlOperationColumn)expr).getExpr();
        else if (expr instanceof SqlOperationExpression)
            opExpr = (SqlOperationExpression)expr;
        else
            return false;
        
        // Any non-CONCAT node anywhere in the tree makes the whole expression fail to match, not
        // just that branch.
        if (opExpr.getOperator() != SqlOperationType.CONCAT)
            return false;
        
        // Only operation expressions are descended into, so an operation column nested as an
        // operand is added as a leaf.
        boolean left = true;
        if (opExpr.getLeft() instanceof SqlOperationExpression)
            left = collectConcatOperands(opExpr.getLeft(), expressions);
        else if (expressions != null)
            expressions.add(opExpr.getLeft());
        
        boolean right = true;
        if (opExpr.getRight() instanceof SqlOperationExpression)
            right = collectConcatOperands(opExpr.getRight(), expressions);
        else if (expressions != null)
            expressions.add(opExpr.getRight());
        
        // Both sides are always walked, even after one fails, so a failed collect can leave
        // partial operands in the collection.
        return left && right;
    }

    @Override
    public SqlExpression combine(SqlExpression current, SqlExpression parentCondition) {
        // An operation column is unwrapped and combined through its expression, then rewrapped to
        // keep the alias.
        if (current instanceof SqlOperationColumn) {
            SqlColumn col = (SqlColumn)current;
            SqlOperationExpression opExpr = (SqlOperationExpression)col.getExpr();
            SqlExpression result = combine(opExpr, col);
            // Getting the same expression back means nothing was rewritten, so the original column
            // with its alias is returned unchanged.
            if (result == opExpr)
                return col;
            
            // Keep the column's alias on the rewritten formula
            if (col.hasAlias()
                    && result instanceof SqlFormulaColumn)
                result = new SqlFormulaColumn(
                        ((SqlFormulaColumn)result).getColumnName(),
                        col.getAlias(),
                        ((SqlFormulaColumn)result).getParameters());
            return result;
        }
        
        // Operands come out in left-to-right order, so a+(b+c) and (a+b)+c both give CONCAT(a, b,
        // c).
        SqlCollection<SqlExpression> operands = new SqlCollection<SqlExpression>();
        if (!collectConcatOperands(current, operands))
            return current;
        
        // Rewrite each operand of the CONCAT call as well
        for (int i = 0; i < operands.size(); ++i) {
            SqlExpression operandExpr = operands.get(i);
            // Each leaf is rewritten with this same rewriter, so concatenations inside function
            // arguments are flattened as well.
            SqlExpression result = ExpressionRewriter.rewriteExpression(
                    operandExpr, current, this);
            if (result != operandExpr)
                operands.set(i, result);
        }
        return new SqlFormulaColumn("CONCAT", operands);
    }
}
