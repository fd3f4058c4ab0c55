/*
 * Holds a SQL interval expression as a formula; resultIsConstant always answers false, whatever
 * the expression contains.
 */
package JalraTor;

import cdata.sql.FormulaBase;
import cdata.sql.SqlIntervalExpression;

final class IntervalFormula 
  extends FormulaBase 
    {
    private final SqlIntervalExpression expression;
        
        public IntervalFormula( SqlIntervalExpression expression )
            {
            this.expression = expression;
            }
            
        @Override
        public boolean resultIsConstant()
            throws Exception 
            {
            return false;
            }
    }
