/*
 * Rewrites subquery expressions found in the COLUMNS or ORDERBY clause into SqlSubQueryColumn
 * nodes that carry the subquery rebuilt as SQL text. Any other expression or clause goes to the
 * base SqlModifier.
 */
package JalraTor;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;

public class SubQueryColumnModifier extends SqlModifier
{
	// the inherited field a holds the clause being modified
	@Override
	protected SqlExpression modifyExpression(SqlExpression expr) throws Exception
	{
		if(expr instanceof SqlSubQueryExpression && (clause == CLAUSE_TYPE.COLUMNS || clause == CLAUSE_TYPE.ORDERBY))
		{
			SqlSubQueryExpression iExpression = (SqlSubQueryExpression)expr;
			 return new SqlSubQueryColumn(SqlBuilder.createBuilder().build(iExpression.getQuery()), false, iExpression); 
		}
		else
		{
			return super.modifyExpression(expr);
		}
	}
	
}
