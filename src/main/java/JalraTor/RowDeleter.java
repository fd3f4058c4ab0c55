/*
 * Removes target-table rows whose key columns match each incoming row. When the connection URL
 * contains "SoftDelete", it sets a flag column instead. buildSql produces a parameterized DELETE
 * or UPDATE whose WHERE ANDs one equality per mapped column. buildResult prepares that SQL,
 * optionally opens a transaction, and passes the rows to the inherited transferRows while holding
 * the JDBC connection's monitor.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.PreparedStatement;

class RowDeleter extends RowCacheTransfer
{
   /**
    * Column that the soft-delete UPDATE sets to true on matching rows.
    */
   private static final String softDeleteColumn = "_cdatasync_deleted";

   public RowDeleter(JdbcDataAccess connection, ILogger logger, int rowIndex)
   {
      super(connection, logger, rowIndex);
   }

   @Override
   public BatchResult buildResult(IResultSet rs,
                                                SqlTable table,
                                                ColumnInfo[] columns,
                                                Integer[] targetColumns,
                                                WriteOptions connSettings) throws Exception
   {
      PreparedStatement st = null;
      BatchResult result;
      try {
         // Code that synchronizes on the same JDBC connection cannot interleave with the prepare,
         // the transfer or the auto-commit restore done here.
         synchronized(connection.getJdbcConnection())
         {
            st = prepareStatement2(table, columns, targetColumns, connSettings);
            // The timeout is adjusted on a copy so the caller's settings keep their value, and a
            // negative timeout becomes 0 before transfer.
            WriteOptions tempConnSettings = connSettings.copy();

            if (tempConnSettings.timeoutSeconds < 0)
            {
               tempConnSettings.timeoutSeconds = 0;
            }

            // This captured state is restored in the finally block whether the write succeeds or
            // fails.
            boolean autoCommitState = connection.getAutoCommit();

            try
            {
               ColumnUtils.beginTransactionIfNeeded(connection, false, connSettings.autoCommit, logger);

               try
               {
                  connection.beforeTableWrite(table, connSettings);
                  result = transferRows(st, rs, columns, targetColumns, tempConnSettings);
               }
               finally
               {
                  // Once beforeTableWrite has returned, afterTableWrite runs even if transferRows
                  // throws.
                  connection.afterTableWrite(table, connSettings);
               }

               ColumnUtils.commitTransactionIfNeeded(connection, false, connSettings.autoCommit, logger);
            }
            catch (Exception e)
            {
               // Any failure in the transaction block triggers a rollback, and the exception is
               // rethrown unchanged.
               ColumnUtils.rollbackTransactionIfNeeded(connection, true, connSettings.autoCommit, logger, e);
               throw e;
            }
            finally
            {
               ColumnUtils.setAutoCommitIfDiffers(connection, autoCommitState);
            }
         }
      } finally {
         if (st != null)
            st.close();
      }

      // A null from transferRows becomes an empty BatchResult, so a normal return is never null.
      if (result == null)
      {
         result = new BatchResult();
      }
      return result;
   }

   @Override
   protected String buildSql(SqlTable table, ColumnInfo[] columns, Integer[] targetColumns,  WriteOptions connSettings) throws Exception
   {
      SqlConditionNode where = null;

      for (int i = 0; i < columns.length; i++)
      {
         // A column mapped to -1 adds no condition, but parameter names still follow the source
         // position. With targets {3,-1,0}, the WHERE is column 3 = @p1 AND column 0 = @p3.
         if (targetColumns[i] == -1) {
            continue;
         }

         SqlGeneralColumn column = new SqlGeneralColumn(columns[targetColumns[i]].getColumnName());
         SqlValueExpression value = new SqlValueExpression("@p" + (i + 1));

         // Each later criterion is ANDed onto the tree built so far, giving ((a AND b) AND c). If
         // every target is -1, where stays null and the statement gets no criteria.
         if (where == null)
         {
            where = new SqlCriteria(column, ComparisonType.EQUAL, value);
         }
         else {
            where = new SqlCondition(where, SqlLogicalOperator.And, new SqlCriteria(column, ComparisonType.EQUAL, value));
         }
      }

      // with the SoftDelete option the matching rows are flagged as deleted instead of being removed

      if (StringUtils3.contains(connSettings.url, "SoftDelete"))
      {
         SqlUpdateStatement updateStatement = new SqlUpdateStatement(null);
         updateStatement.setTable(table);

         SqlCollection<SqlGeneralColumn> columnCollection = new SqlCollection<>();
         // The true literal is first converted through the connection and then turned to text, so
         // its written form follows that connection.
         SqlValueExpression booleanValue = new SqlValueExpression(SqlValueType.BOOLEAN, StringUtils3.asString(connection.convertValue( true,16,0)));
         columnCollection.add(new SqlGeneralColumn(softDeleteColumn, booleanValue));

         updateStatement.setColumns(columnCollection);
         updateStatement.setCriteria(where);
         // The connection's modifyStatement turns the statement object into the SQL string
         // returned here.
         return connection.modifyStatement(updateStatement);
      } else {

         SqlDeleteStatement deleteStatement = new SqlDeleteStatement(null);
         deleteStatement.setTable(table);

         deleteStatement.setCriteria(where);
         return connection.modifyStatement(deleteStatement);
      }
   }
}
