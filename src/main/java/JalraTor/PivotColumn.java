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
 * The PIVOT of a table computed by the engine: the call _@@@PIVOT@@@_(aggregation, c1, c2, ...)
 * gives one column for each listed name, holding the value that the pivot aggregation gathered
 * under that name for the row's group. A name with nothing gathered gives null, or 0 where the
 * aggregation is a COUNT.
 */
class PivotColumn extends ExpressionList {
   private final List<String> columnNames = new ArrayList<String>();
   private final boolean count;
   private final String tableName;

   public PivotColumn(SqlFormulaColumn formulaColumn, ExprNode parent, List<SqlTable> tables) {
      super(formulaColumn.getColumnName(), parent);
      List<SqlExpression> parameters = formulaColumn.getParameters();
      this.count = StringUtils3.equalsIgnoreCase(((SqlColumn)parameters.get(0)).getColumnName(), PivotAggregationColumn.PIVOT_COUNT_AGGREGATION);
      for (int i = 1; i < parameters.size(); i++) {
         this.columnNames.add(((SqlColumn)parameters.get(i)).getColumnName());
      }

      // The call carries the alias of the pivoted table; without one the first table stands.
      this.tableName = formulaColumn.hasAlias() ? formulaColumn.getAlias() : tables.isEmpty() ? null : tables.get(0).getAlias();
   }

   /**
    * Only the aggregation is read from the row; the listed names that follow it are names of the
    * result, taken from the call.
    */
   @Override
   public void replaceChild(ChannelAccess oldChild, ChannelAccess newChild) {
      if (oldChild != null || this.size() == 0) {
         super.replaceChild(oldChild, newChild);
      }
   }

   @Override
   public Value next(ValueList row) throws Exception {
      Value gathered = this.getChildren().get(0).evaluate(row);
      Object values = gathered == null ? null : gathered.getValue();
      ExpressionList result = new ExpressionList(this.getName(), this.getParent());
      for (String name : this.columnNames) {
         ItemContainer2 found = values instanceof NodeMap ? ((NodeMap)values).lookup(PivotResultSet.selectorFor(new DoubleValue(name))) : null;
         if (found instanceof HashedNodeList && !((HashedNodeList)found).isEmpty()) {
            result.addNode(((HashedNodeList)found).getItem(0));
         } else {
            result.addNode(this.count ? new DoubleValue(Integer.valueOf(0), Types.INTEGER, false) : OptionValue.NULL_VALUE);
         }
      }

      return result;
   }

   @Override
   public ExprNode[] getAliases() {
      ExprNode[] aliases = new ExprNode[this.columnNames.size()];
      for (int i = 0; i < aliases.length; i++) {
         aliases[i] = this;
      }

      return aliases;
   }

   /**
    * The column at a position is the listed name there, typed as the values the aggregation
    * gathers.
    */
   @Override
   public ColumnInfo getColumnInfo(int index, int position) {
      String name = position >= 0 && position < this.columnNames.size() ? this.columnNames.get(position) : this.getName();
      if (this.count) {
         return new MetaInfo(index, "", "", this.tableName, this.tableName, name, name, Types.INTEGER, 0, 10, 10, 0,
               false, false, false, true, true, false, false, null, null, null);
      }

      ColumnInfo info = this.getChildren().isEmpty() ? null : this.getChildren().get(0).getColumnInfo(-1, 0);
      if (info == null) {
         return new MetaInfo(index, "", "", this.tableName, this.tableName, name, name, Types.VARCHAR, 0, 2000, 0, 0,
               false, false, false, true, true, false, false, null, null, null);
      }

      return MetaInfo.createFrom(index, this.tableName, this.tableName, name, name, info);
   }
}
