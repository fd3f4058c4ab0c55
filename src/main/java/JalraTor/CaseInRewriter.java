/*
 * Rewrites SQL condition trees. It targets a comparison of the form CASE(...) <> v, where
 * parameter 1 of the CASE is an IN criterion ORed with an IS NULL criterion and parameter 2 equals
 * v. Such a comparison becomes the NOT IN criterion ANDed with the IS NOT NULL criterion.
 * rewriteNode walks the tree recursively through logical nodes and replaces only criteria that
 * pass every check; anything else is returned as it was.
 */
package JalraTor;

import cdata.sql.ComparisonType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlValueExpression;

public class CaseInRewriter extends SqlModifier 
{
    /**
     * Delegates the whole rewrite to rewriteNode and returns whatever node it produces.
     */
    @Override
    protected SqlConditionNode modifyCondition(SqlConditionNode node) throws Exception 
    {
        return rewriteNode(node);
    }

    private static SqlConditionNode rewriteNode(SqlConditionNode node) throws Exception 
    {
        if (node instanceof SqlCondition) 
        {
            SqlCondition condition = (SqlCondition) node;
            
            SqlExpression left = condition.getLeft();
            
            SqlExpression right = condition.getRight();

            // Both sides are rewritten first, so matches nested deep under AND/OR nodes are found.
            // A new SqlCondition with the same operator is built even when neither side changed.
            if (left instanceof SqlConditionNode) 
            {
                left = rewriteNode((SqlConditionNode) left);
            }

            if (right instanceof SqlConditionNode) 
            {
                right = rewriteNode((SqlConditionNode) right);
            }
            
            node = new SqlCondition(left, condition.getLogicOp(), right);            
        }
        else if (node instanceof SqlCriteria) 
        {
            SqlCriteria criteria = (SqlCriteria) node;        

            if (criteria.getLeft() instanceof SqlFormulaColumn && criteria.getRight() instanceof SqlValueExpression) 
            {
                SqlFormulaColumn formula = (SqlFormulaColumn) criteria.getLeft();

                // Both compared values go through getValueAsString(""), so the later match against
                // parameter 2 is a plain string equality.
                String val1 = criteria.getRight().evaluate().getValueAsString("");

                if (formula.getColumnName().equals("CASE")) 
                {
                    SqlCollection params = formula.getParameters();

                    if ((params.get(1) instanceof SqlCondition) && (params.get(2) instanceof SqlValueExpression)) 
                    {
                        SqlCondition condition = (SqlCondition) params.get(1);                    
                        
                        // Returns the node unchanged, not null, when either side of parameter 1 is
                        // not a plain criterion.
                        if (!(condition.getLeft() instanceof SqlCriteria && condition.getRight() instanceof SqlCriteria)) return node;

                        SqlCriteria left = (SqlCriteria) condition.getLeft();                    

                        SqlCriteria right = (SqlCriteria) condition.getRight();

                        if ((condition.getLogicOp() == SqlLogicalOperator.Or) && (left.getOperator() == ComparisonType.IN) && (right.getOperator() == ComparisonType.IS)) 
                        {
                            // Only an IS criterion whose right side evaluates to NULL qualifies;
                            // IS with any other value leaves the node as it was.
                            if (!right.getRight().evaluate().isNull()) return node;

                            String val2 = ((SqlExpression) params.get(2)).evaluate().getValueAsString("");

                            // Example: parameter 1 is a IN (1,2) OR a IS NULL, parameter 2 is 'Y',
                            // and the comparison is <> 'Y'. That turns into a NOT IN (1,2) AND a
                            // IS NOT NULL. With = instead of <>, or with a value other than 'Y',
                            // nothing changes.
                            if ((criteria.getOperator() == ComparisonType.NOT_EQUAL) && val2.equals(val1)) 
                            {
                                left = new SqlCriteria(left.getLeft(), ComparisonType.NOT_IN, left.getRight());                            

                                right = new SqlCriteria(right.getLeft(), ComparisonType.IS_NOT, right.getRight());

                                node = new SqlCondition(left, SqlLogicalOperator.And, right);
                            }
                        }
                    }                    
                }
            }
        }

        return node;
    }
}
