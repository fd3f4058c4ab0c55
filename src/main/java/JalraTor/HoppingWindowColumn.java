package JalraTor;

import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * HoppingWindow(timeunit, windowsize, hopsize [, offsetsize]) computed by the engine: windows of
 * windowsize units start every hopsize units, so that they overlap when the hop is the shorter.
 */
class HoppingWindowColumn extends TumblingWindowColumn {

   public HoppingWindowColumn(SqlFormulaColumn column, ExprNode condition) {
      super(column, HOPPING_WINDOW, condition);
   }

   @Override
   protected long hopMillis(List<Value> values, long unitMillis) throws Exception {
      return unitMillis * this.argument(values, 2);
   }

   @Override
   protected int offsetIndex() {
      return 3;
   }
}
