package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

/**
 * TumblingWindow(timeunit, windowsize [, offsetsize]) computed by the engine: time is cut into
 * contiguous windows of windowsize units, shifted by offsetsize units, and each row evaluated takes
 * the end of the window that the moment it arrives falls in.
 */
class TumblingWindowColumn extends WindowFunction {
   private Timestamp windowEnd;

   public TumblingWindowColumn(SqlFormulaColumn column, ExprNode condition) {
      this(column, TUMBLING_WINDOW, condition);
   }

   protected TumblingWindowColumn(SqlFormulaColumn column, String name, ExprNode condition) {
      super(withUnitLiteral(column), name, condition);
   }

   /**
    * The time unit is written as a bare word (second, minute, ...), which would otherwise be
    * resolved as a column; it is carried as a string literal instead.
    */
   private static SqlFormulaColumn withUnitLiteral(SqlFormulaColumn column) {
      SqlFormulaColumn copy = (SqlFormulaColumn)column.clone();
      SqlCollection<SqlExpression> parameters = copy.getParameters();
      if (parameters.size() > 0 && parameters.get(0) instanceof SqlGeneralColumn) {
         parameters.set(0, new SqlValueExpression(SqlValueType.STRING, ((SqlGeneralColumn)parameters.get(0)).getColumnName()));
      }

      return copy;
   }

   @Override
   protected ColumnInfo buildColumnInfo(ExecutionContext ctx) throws Exception {
      super.buildColumnInfo(ctx);
      return new MetaInfo(-1, "", "", "", "", this.getColumnName(), this.getColumnAlias(), Types.TIMESTAMP, 0, 23, 23, 3,
            false, false, false, true, true, false, false, null, null, null);
   }

   /**
    * The time between the starts of two windows; tumbling windows start where the last one ends.
    */
   protected long hopMillis(List<Value> values, long unitMillis) throws Exception {
      return unitMillis * this.argument(values, 1);
   }

   protected int offsetIndex() {
      return 2;
   }

   protected long argument(List<Value> values, int index) throws Exception {
      Object value = index < values.size() && values.get(index) != null ? values.get(index).getValue() : null;
      if (value == null) {
         throw new Exception("Function " + this.getColumn().getColumnName() + " requires a size as argument " + (index + 1) + ".");
      }

      long size = value instanceof Number ? ((Number)value).longValue() : Long.parseLong(String.valueOf(value).trim());
      if (size <= 0 && index != this.offsetIndex()) {
         throw new Exception("Function " + this.getColumn().getColumnName() + " requires a positive size as argument " + (index + 1) + ".");
      }

      return size;
   }

   private long unitMillis(Value unit) throws Exception {
      String name = unit == null || unit.getValue() == null ? null : String.valueOf(unit.getValue());
      if (StringUtils3.equalsIgnoreCase(name, "day") || StringUtils3.equalsIgnoreCase(name, "dd") || StringUtils3.equalsIgnoreCase(name, "d")) {
         return 86400000L;
      } else if (StringUtils3.equalsIgnoreCase(name, "hour") || StringUtils3.equalsIgnoreCase(name, "hh")) {
         return 3600000L;
      } else if (StringUtils3.equalsIgnoreCase(name, "minute") || StringUtils3.equalsIgnoreCase(name, "mi") || StringUtils3.equalsIgnoreCase(name, "n")) {
         return 60000L;
      } else if (StringUtils3.equalsIgnoreCase(name, "second") || StringUtils3.equalsIgnoreCase(name, "ss") || StringUtils3.equalsIgnoreCase(name, "s")) {
         return 1000L;
      } else if (StringUtils3.equalsIgnoreCase(name, "millisecond") || StringUtils3.equalsIgnoreCase(name, "ms")) {
         return 1L;
      } else {
         throw new Exception("Invalid time unit '" + name + "' in function " + this.getColumn().getColumnName() + ".");
      }
   }

   /**
    * Windows are windowsize long and start every hop from the offset; of the windows that hold the
    * moment, the one that ends first is taken.
    */
   protected Timestamp windowEnd(List<Value> values, long now) throws Exception {
      long unit = this.unitMillis(values.isEmpty() ? null : values.get(0));
      long size = unit * this.argument(values, 1);
      long hop = this.hopMillis(values, unit);
      if (hop > size) {
         // A longer hop would leave moments that fall in no window.
         throw new Exception("Function " + this.getColumn().getColumnName() + " requires a hop size no larger than its window size.");
      }

      long offset = values.size() > this.offsetIndex() ? unit * this.argument(values, this.offsetIndex()) : 0L;
      long start = (Math.floorDiv(now - offset - size, hop) + 1) * hop + offset;
      return new Timestamp(start + size);
   }

   @Override
   protected Value aggregate(List<Value> values, Object state) throws Exception {
      this.windowEnd = this.windowEnd(values, System.currentTimeMillis());
      return new DoubleValue(this.windowEnd, Types.TIMESTAMP, false);
   }

   /**
    * Over the window the row keeps the window it fell in.
    */
   @Override
   protected Value combine(List<Value> values) throws Exception {
      if (this.windowEnd == null) {
         this.windowEnd = this.windowEnd(values, System.currentTimeMillis());
      }

      return new DoubleValue(this.windowEnd, Types.TIMESTAMP, false);
   }
}
