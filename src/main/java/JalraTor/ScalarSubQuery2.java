/*
 * A ScalarSubQuery variant whose result must have exactly one column and at most one affected row;
 * its value comes from the first row's first column. parseResult caches a copy of that column's
 * metadata, and getColumnInfo then returns it for any index, deferring to the parent class until
 * it is set. prepare fetches the result at once through getResult(false) and ignores its argument.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlSubQueryExpression;

public class ScalarSubQuery2 extends ScalarSubQuery
{
   private ColumnInfo firstColumn;
   ScalarSubQuery2(SqlSubQueryExpression p_subQueryExpr, String p_execQuery, ExprNode p_runtimeContext, boolean p_isMonitoring, QueryContext p_dataAccess, ExecutionContext p_context)
   {
      super(p_subQueryExpr, p_execQuery, p_runtimeContext, p_isMonitoring, true, p_dataAccess, p_context);

   }

   @Override
   protected SqlColumnNode createRowSource(SqlSubQueryExpression p_subQueryExpr2, String p_execQuery, ExprNode p_runtimeContext,
                                            boolean p_isMonitoring, QueryContext p_dataAccess, ExecutionContext p_context)
   {
      // Child row sources are created as this same subclass, so they keep the one-column rule.
      return new ScalarSubQuery2(p_subQueryExpr2, p_execQuery, p_runtimeContext, p_isMonitoring, p_dataAccess, p_context);
   }

   @Override
   protected boolean isValidResult(IResultSet p_infoMessages) throws Exception
   {
      // A result with zero rows passes and later yields OptionValue.NULL_VALUE. Two or more
      // columns fail regardless of the row count.
      return p_infoMessages.getColumnCount()==1 && p_infoMessages.getRowsAffected()<=1;
   }

   @Override
   protected Value parseResult(IResultSet p_infoMessages) throws Exception
   {
      ColumnInfo p_infoMessagesColumnInfo[]=p_infoMessages.getMetadata();
      ColumnInfo p_infoMessages_=p_infoMessagesColumnInfo[0];
      firstColumn = copyColumnInfo(0, p_infoMessages_);
      int p_isExplicitForUpdate=p_infoMessages_.getDataType();
      // Only the first row is read, and its value is taken with the column's own data type code.
      if (p_infoMessages.next())
      {
         return new DoubleValue(p_infoMessages.getValue(0, p_isExplicitForUpdate), p_isExplicitForUpdate, getContext().useRsbTime());
      }
      return OptionValue.NULL_VALUE;
   }

   @Override
   public void prepare(QueryContext p_context) throws Exception
   {
      getResult(false);
   }

   @Override
   public ColumnInfo getColumnInfo(int p_authorizedSiteId, int p_columnIndex) {
      // Both arguments are ignored once firstColumn is set.
      if (firstColumn != null) {
         return firstColumn;
      }

      return super.getColumnInfo(p_authorizedSiteId, p_columnIndex);
   }

}
