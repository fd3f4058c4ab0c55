/*
 * Rewrites a one-argument LENGTH call as CHAR_LENGTH(RTRIM(arg)), so trailing blanks are not
 * counted, and returns calls with any other argument count unchanged.
 */
package JalraTor;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

class CharLengthRewriter extends FormulaHelper implements ColumnResolver2
{
private static final String LENGTH_FUNCTION="LENGTH";

public SqlExpression resolveExpression(SqlColumn expression) throws Exception
  {
  SqlCollection<SqlExpression> pars=((SqlFormulaColumn)expression).getParameters();
  // Only single-argument calls are rewritten, and the RTRIM call reuses the original parameter
  // collection.
  if (pars.size()==1)
    {
    SqlExpression rtrim_c=new SqlFormulaColumn("RTRIM",pars);
    SqlCollection<SqlExpression> length_p=new SqlCollection<SqlExpression>(1);
    length_p.add(rtrim_c);
    return createFormulaColumn("CHAR_LENGTH",length_p,(SqlFormulaColumn)expression); 
    }
  return expression;
  }

  
public boolean isResolvable(SqlColumn expression)
  {
  return isScalarFunctionNamed(LENGTH_FUNCTION,expression);
  }


}
