/*
 * Evaluates a function whose first argument is a column holding a connection string. For each
 * column name it keeps one configured ConnectionConfig in the evaluation context's row state, so
 * later rows reuse that configuration instead of building a new one. The config is passed as the
 * first function argument in place of the string, and the other arguments are evaluated for each
 * row. When the first argument is not a column, the base evaluation is used.
 */
package JalraTor;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IFormula;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

final class StatefulFormulaColumn extends FunctionFormula
{
   public StatefulFormulaColumn(SqlFormulaColumn col, String lowerName, List<IFormula> arguments)
   {
      super(col, lowerName, arguments);
   }

   @Override
   public Object evaluate(FormulaEvaluationContext context, IResultSet current)
      throws Exception
   {
      if (getArgumentCount() <= 0)
         return null;

      IFormula firstArg = getArgument(0);
      if ((firstArg instanceof ColumnFormula))
      {
         String columnName = ((ColumnFormula)firstArg).getLowerName();

         // Row state is keyed by the column's lower-case name; the first non-empty value found
         // creates it, and later rows reuse it whatever their own value.
         StatefulFormulaColumn.RowStateHolder rowState = (StatefulFormulaColumn.RowStateHolder)context.getRowState(columnName);
         if (rowState == null)
         {
            String connectionString = (String)firstArg.evaluate(context, current);
            // A null or empty string stores no state, so a later row tries again.
            if (StringUtils3.isNullOrEmpty(connectionString))
               return null;

            rowState = new StatefulFormulaColumn.RowStateHolder();
            rowState.setConnectionString(connectionString);
            context.setRowState(columnName, rowState);
         }

         IFunction function = getFunction(context);

         // The arguments array is shared and filled again on each evaluation.
         this.arguments[0] = rowState.connection;
         for (int i = 1; i < this.arguments.length; i++)
         {
            this.arguments[i] = getArgument(i).evaluate(context, current);
         }

         return function.evaluate(createEvalContext(context), this.arguments);
      }

      return super.evaluate(context, current);
   }

   /**
    * Row-state entry holding a ConnectionConfig set up with fixed options; closing it resets the
    * config.
    */
   class RowStateHolder
     implements RowStateHandler
   {
     public final ConnectionConfig connection;

     public RowStateHolder()
     {
       this.connection = new ConnectionConfig(null);
       this.connection.setBuildDom(true);
       this.connection.setOption("CacheContent=False");
       this.connection.setOption("FireEventsOnBrackets=True");
       this.connection.setOption("StringProcessingOptions=1");
     }

     public void setConnectionString(String connectionString)
     {
       this.connection.applyUrl(connectionString);
     }

     @Override
     public void close() throws Exception
     {
       this.connection.reset();
     }
  }
}
