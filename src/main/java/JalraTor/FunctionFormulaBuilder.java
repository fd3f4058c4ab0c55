/*
 * Turns SQL function columns into formula objects. A column whose name matches an entry of
 * CacheQueryExecutor.SPECIAL_FUNCTIONS, ignoring case, has each parameter built recursively
 * through build. It then becomes a StatefulFormulaColumn for the listed JSON functions or a
 * FunctionFormula otherwise. Any other function name yields a DummyFormula, and constant columns
 * yield null.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;

import java.util.ArrayList;
import java.util.List;

class FunctionFormulaBuilder extends SqlFormulaBuilder
{

    /** {@inheritDoc} */
    @Override
    protected IFormula buildConstantColumn(SqlConstantColumn column) throws Exception
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected IFormula buildFormulaColumn(SqlFormulaColumn column) throws Exception
    {
        String columnName = column.getColumnName();
        SqlCollection parameters = column.getParameters();
        for(int i = 0; i < CacheQueryExecutor.SPECIAL_FUNCTIONS.length; i++) {
            if(StringUtils3.equalsIgnoreCase(CacheQueryExecutor.SPECIAL_FUNCTIONS[i], columnName)) {
                List arguments = new ArrayList(parameters.size());
                for(int index=0; index < parameters.size(); index++) {
                    // Arguments are built in parameter order, so the list positions match the SQL
                    // call's argument positions.
                    arguments.add(this.build((SqlExpression)parameters.get(index)));
                }
                // These JSON functions need a formula that keeps state, so they get
                // StatefulFormulaColumn instead of FunctionFormula.
                if (StringUtils3.equalsIgnoreCase("JSON_EXTRACT", columnName) || StringUtils3.equalsIgnoreCase("JSON_COUNT", columnName) || StringUtils3.equalsIgnoreCase("JSON_SUM", columnName) || StringUtils3.equalsIgnoreCase("JSON_MIN", columnName) || StringUtils3.equalsIgnoreCase("JSON_MAX", columnName)) {
                    return new StatefulFormulaColumn(column, columnName, arguments);
                }
                // Passes the spelling stored in SPECIAL_FUNCTIONS rather than the column's own
                // casing.
                return new FunctionFormula(column, CacheQueryExecutor.SPECIAL_FUNCTIONS[i], arguments);
            }
        }
        return new DummyFormula();
    }

    /**
     * Placeholder formula returned for function names that are not recognized.
     */
    class DummyFormula extends FunctionFormula
    {

        public DummyFormula() {
            super(null, null, null);
        }

        /** {@inheritDoc} */
        @Override
        public IFunction getFunction(FormulaEvaluationContext context) throws Exception
        {
            // Each call creates a new function named Dummy with all three numeric arguments set to
            // zero.
            return new ServerSideFunction("Dummy",0,0,0);
        }

    }

}
