package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

import java.sql.Types;
import java.util.List;

/**
 * _ROW_NUMBER_() computed by the engine: each row evaluated takes the next number, counted from 1.
 */
class RowNumberWindowColumn extends WindowFunction {
   private long rowNumber = 0;

   public RowNumberWindowColumn(SqlFormulaColumn column, ExprNode condition) {
      super(column, ROW_NUMBER_COLUMN, condition);
   }

   @Override
   protected ColumnInfo buildColumnInfo(ExecutionContext ctx) throws Exception {
      super.buildColumnInfo(ctx);
      return new MetaInfo(-1, "", "", "", "", this.getTableName(), this.getColumnAlias(), Types.BIGINT, 0, 19, 19, 0,
            false, false, false, true, true, false, false, null, null, null);
   }

   @Override
   protected Value aggregate(List<Value> values, Object state) throws Exception {
      return new DoubleValue(Long.valueOf(++this.rowNumber), Types.BIGINT, false);
   }

   /**
    * Over the window the row keeps the number it was given.
    */
   @Override
   protected Value combine(List<Value> values) throws Exception {
      return new DoubleValue(Long.valueOf(this.rowNumber), Types.BIGINT, false);
   }
}
