/*
 * Base class for window-function columns. create first rejects any use inside a WHERE or HAVING
 * condition, then chooses a subclass by function name, ignoring case. evaluateRow evaluates every
 * child parameter for the row and passes the list to aggregate with a null state. getOverValue
 * gathers each parameter's over value and hands the list to combine.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.SqlFormulaColumn;

import java.util.ArrayList;
import java.util.List;

public abstract class WindowFunction extends ExpressionColumn {
   private SqlFormulaColumn column;
   public static final String TUMBLING_WINDOW = "TumblingWindow";
   public static final String HOPPING_WINDOW = "HoppingWindow";
   public static final String ROW_NUMBER_COLUMN = "_ROW_NUMBER_";

   public static ChannelAccess create(SqlFormulaColumn column, ExprNode condition) throws Exception {
      if (condition != null && condition.isCondition()) {
         // Climbs to the root of the condition tree, so a window function nested at any depth
         // under a non-projection root is refused.
         while(condition.getParent() != null) {
            condition = condition.getParent();
         }

         if (!condition.isProjection()) {
            // The message names HAVING when the root is a having condition, and WHERE otherwise.
            throw new Exception("Window function is not allowed in " + (condition.isHaving() ? "HAVING clause" : "WHERE clause"));
         }
      }

      // Compares against the same strings as the constants above, ignoring case, so tumblingwindow
      // also matches; any other name throws.
      if (StringUtils3.equalsIgnoreCase(column.getColumnName(), "TumblingWindow")) {
         return new TumblingWindowColumn(column, condition);
      } else if (StringUtils3.equalsIgnoreCase(column.getColumnName(), "HoppingWindow")) {
         return new HoppingWindowColumn(column, condition);
      } else if (StringUtils3.equalsIgnoreCase(column.getColumnName(), "_ROW_NUMBER_")) {
         return new RowNumberWindowColumn(column, condition);
      } else {
         throw new Exception("Unsupported windowing function " + column.getColumnName());
      }
   }

   protected abstract Value aggregate(List<Value> values, Object state) throws Exception;

   protected abstract Value combine(List<Value> values) throws Exception;

   public SqlFormulaColumn getColumn() {
      return this.column;
   }

   protected WindowFunction(SqlFormulaColumn column, String name, ExprNode condition) {
      super(column, name, condition);
      this.column = column;
   }

   @Override
   protected ColumnInfo buildColumnInfo(ExecutionContext ctx) throws Exception {
      for (ChannelAccess parameter : this.getChildren()) {
         parameter.initialize(ctx);
      }

      return null;
   }

   @Override
   public Value evaluateRow(ValueList context) throws Exception {
      List values = new ArrayList();
      for (ChannelAccess parameter : this.getChildren()) {
         values.add(parameter.evaluate(context));
      }

      return this.aggregate(values, null);
   }

   @Override
   public Value getOverValue(ValueList context) throws Exception {
      List values = new ArrayList();
      for (ChannelAccess parameter : this.getChildren()) {
         values.add(parameter.getOverValue(context));
      }

      return this.combine(values);
   }
}
