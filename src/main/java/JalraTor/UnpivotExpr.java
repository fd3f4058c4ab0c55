package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The UNPIVOT of a table computed by the engine: the call _@@@UNPIVOT@@@_(value, pivot, c1, c2, ...)
 * turns each row into one row for every listed column that holds a value, with the column's name
 * under the pivot column and its value under the value column. Each evaluation for a row gives the
 * next of these rows; once they run out it gives a row of nulls, the only one that is a
 * CompositeHandler, which tells the join that the rows have ended.
 */
class UnpivotExpr extends ExpressionList implements CompositeListener {
   private final String valueName;
   private final String pivotName;
   private final List<String> columnNames = new ArrayList<String>();
   private final String tableName;
   /**
    * The value and pivot columns are names of the result, not columns of the table: their nodes
    * are kept apart from the listed columns, which alone are read from the row.
    */
   private final List<ChannelAccess> targets = new ArrayList<ChannelAccess>();
   private ExecutionContext context;
   private int nextColumn = 0;

   public UnpivotExpr(SqlFormulaColumn formulaColumn, ExprNode parent, List<SqlTable> tables) {
      super(formulaColumn.getColumnName(), parent);
      List<SqlExpression> parameters = formulaColumn.getParameters();
      this.valueName = ((SqlColumn)parameters.get(0)).getColumnName();
      this.pivotName = ((SqlColumn)parameters.get(1)).getColumnName();
      for (int i = 2; i < parameters.size(); i++) {
         this.columnNames.add(((SqlColumn)parameters.get(i)).getColumnName());
      }

      // The call carries the alias of the unpivoted table; without one the first table stands.
      this.tableName = formulaColumn.hasAlias() ? formulaColumn.getAlias() : tables.isEmpty() ? null : tables.get(0).getAlias();
   }

   @Override
   public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
      if (oldChild == null && this.targets.size() < 2) {
         this.targets.add(newChild);
      } else {
         super.replaceChild(oldChild, newChild);
      }
   }

   @Override
   public void bindContext(ExecutionContext context) throws Exception {
      this.context = context;
      super.bindContext(context);
   }

   /**
    * The next listed column of the row that holds a value, as its name and value; after the last
    * one, the row of nulls, and the next call starts the row over.
    */
   @Override
   public Value next(ValueList row) throws Exception {
      List<ChannelAccess> columns = this.getChildren();
      while (this.nextColumn < columns.size()) {
         int index = this.nextColumn++;
         Value value = columns.get(index).evaluate(row);
         if (value != null && !value.isNull()) {
            ValueListFunction result = new ValueListFunction(this.getName(), null, this.context);
            result.addNode(new DoubleValue(this.columnNames.get(index), Types.VARCHAR, false));
            result.addNode(value);
            return result;
         }
      }

      this.nextColumn = 0;
      FixedRow end = new FixedRow(this.getName(), this.context);
      end.addValue(OptionValue.NULL_VALUE);
      end.addValue(OptionValue.NULL_VALUE);
      return end;
   }

   @Override
   public ExprNode[] getAliases() {
      return new ExprNode[]{this, this};
   }

   /**
    * Position 0 is the pivot column, which holds the names of the listed columns; position 1 the
    * value column, typed as the first listed column.
    */
   @Override
   public ColumnInfo getColumnInfo(int index, int position) {
      if (position == 0) {
         return new MetaInfo(index, "", "", this.tableName, this.tableName, this.pivotName, this.pivotName, Types.VARCHAR, 0, 128, 0, 0,
               false, false, false, true, true, false, false, null, null, null);
      }

      List<ChannelAccess> columns = this.getChildren();
      ColumnInfo info = columns.isEmpty() ? null : columns.get(0).getColumnInfo(-1, 0);
      if (info == null) {
         return new MetaInfo(index, "", "", this.tableName, this.tableName, this.valueName, this.valueName, Types.VARCHAR, 0, 2000, 0, 0,
               false, false, false, true, true, false, false, null, null, null);
      }

      return MetaInfo.createFrom(index, this.tableName, this.tableName, this.valueName, this.valueName, info);
   }
}
