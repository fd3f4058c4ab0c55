/*
 * Queues parsed insert, update, delete and upsert statements with their parameter sets and runs
 * them one at a time on a shared connection. addBatch may first rewrite null or empty column
 * values by the flag bits that onProgress set, and stores parser and parameters at the same index
 * of two parallel lists. executeBatch builds one executor per statement kind on demand, records
 * affected rows and errors per index, gathers returned rows, and writes a status row per entry
 * into the bulk-rows result table. That table's key columns come from the first queued statement's
 * table and are loaded once until reset runs. At verbosity 2 or above, a summary per table is
 * logged.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class BatchStatementExecutor
   implements ProgressListener, ResultSource, StatementHandler, IBatchOperationMgr
{
   // Returned by applyNullPolicy when the column has to be dropped from the statement.
   private static Object REMOVE_MARKER = new Object();
   /**
    * Per entry of the last executeBatch, the captured error, or null when the entry succeeded.
    */
   private ConnectorException[] batchErrors;
   private ConnectionContext connection;
   private Hashtable<String, String> contextVariables;
   /**
    * Key columns of the first queued statement's table, in table column order; they extend every
    * status row.
    */
   private ColumnInfo[] keyColumns;
   private boolean keysLoaded;
   /**
    * Set by setCacheable; when false, rows returned by statements are not gathered into
    * returnedRows.
    */
   private boolean collectResults;
   private ArrayList<SqlParser> parsers;
   private ArrayList<QueryParameterCollection> parameterCollections;
   private int[] affectedRows;
   private List<ResultRow> returnedRows;
   /**
    * Bit flags for applyNullPolicy, replaced through onProgress type 1 for inserts and type 2 for
    * updates; they apply only to statements added later.
    */
   private int insertFlags;
   private int updateFlags;

   public BatchStatementExecutor(ConnectionContext connection)
   {
      this.connection = connection;
      this.collectResults = true;
      this.insertFlags = 0;
      this.updateFlags = 0;
      this.parsers = new ArrayList<SqlParser>();
      this.parameterCollections = new ArrayList<QueryParameterCollection>();
   }

   @Override
   public void onProgress(int paramType, int value)
   {
      if (1 == paramType)
         this.insertFlags = value;
      else if (2 == paramType)
         this.updateFlags = value;
   }

   @Override
   public void addBatch(IDataStatement statement, SqlParser parser)
      throws Exception
   {
      addBatch(statement, parser, null);
   }

   @Override
   public void addBatch(IDataStatement statement, SqlParser parser, QueryParameterCollection pars) throws Exception
   {
      SqlStatement stmt = null;
      // Update is tried before insert, and only these two kinds are rewritten; deletes and upserts
      // are queued unchanged.
      if ((this.updateFlags > 0) && (parser.getUpdate() != null))
         stmt = parser.getUpdate();
      else if ((this.insertFlags > 0) && (parser.getInsert() != null))
         stmt = parser.getInsert();

      if (stmt != null)
      {
         // The copy is made only when the first column changes, so a statement with nothing to
         // rewrite keeps its original parser.
         SqlStatement stmt2 = null;
         int removed = 0;

         SqlCollection sqlColumns = stmt.getColumns();
         for (int c = 0; c < sqlColumns.size(); c++)
         {
            SqlColumn column = (SqlColumn)sqlColumns.get(c);

            Object value = null;
            QueryParameter par = null;
            // A parameter column takes its value from the matching parameter; with no match, or
            // for a column-reference value, the column is left as it is.
            if (column.isValueParameter())
            {
               par = CriteriaUtil.findParameter(pars, (SqlValueExpression)column.getValueExpr());
               if (par == null)
                  continue;
               value = par.getOriginalValue();
            }
            else
            {
               if ((column.getValueExpr() instanceof SqlGeneralColumn))
                  continue;
               // A literal is evaluated so that SQL NULL can be told apart; it becomes Java null
               // before the policy is applied.
               SqlValue value2 = column.getValueExpr().evaluate();
               if (value2 == null)
                  continue;
               if (SqlValueType.NULL == value2.getValueType())
                  value = null;
               else
                  value = value2.getOriginalValue();
            }

            // Inserts use insertFlags and updates use updateFlags.
            Object newValue = applyNullPolicy(value, (stmt == parser.getInsert()) ? this.insertFlags : this.updateFlags);
            // Reference comparison: applyNullPolicy hands back the same object when no rule
            // applies, and then nothing changes.
            if (newValue == value)
              continue;
            if (stmt2 == null)
            {
               stmt2 = copyStatement(stmt);
            }

            // Column and parameter are removed from the copy. The loop index still walks the
            // original column list, so set(...) below subtracts the columns already removed.
            if (newValue == REMOVE_MARKER)
            {
               stmt2.getParameterList().remove((SqlValueExpression)column.getValueExpr());
               stmt2.getColumns().remove(column); removed++; continue;
            }if (column.isValueParameter())
            {
               par.setValue(newValue);
               continue;
            }
            SqlValue value2;
            if (newValue == null)
              value2 = SqlValue.getNullValueInstance();
            else if ("".equals(newValue))
              value2 = SqlValue.getEmptyStringInstance();
            else {
               continue;
            }

            // Example: if column 1 was removed earlier, the column at c = 3 now sits at index 2 of
            // the copy.
            stmt2.getColumns().set(c - removed, new SqlGeneralColumn(column.getColumnName(), column.getAlias(), new SqlValueExpression(value2)));
         }

         if (stmt2 != null) {
            // The new parser keeps the original text and statement type but carries the rewritten
            // statement.
            parser = new SqlParser(parser.getOriginal(), stmt2, parser.getStatementType());
         }
      }

      // Both lists always grow together, so index i in one matches index i in the other; pars may
      // be null from the two-argument overload.
      this.parsers.add(parser);
      this.parameterCollections.add(pars);
   }

   @Override
   public void clearBatch() throws Exception {
      this.parsers.clear();
      this.parameterCollections.clear();
   }

   @Override
   public int[] executeBatch()
      throws Exception
   {
      // Both arrays are rebuilt on each call, so results of an earlier executeBatch are gone
      // afterward.
      int batchSize = this.parsers.size();
      this.affectedRows = new int[batchSize];
      this.batchErrors = new ConnectorException[batchSize];

      // Key columns load only once, from entry 0, so at least one statement must be queued at that
      // point.
      if (!this.keysLoaded) {
         loadKeyColumns(this.parsers.get(0));
      }

      // Each executor is created at first need and reused for every later entry of the same kind
      // within this call.
      BaseStatement2 stmtInsert = null;
      BaseStatement2 stmtUpdate = null;
      BaseStatement2 stmtDelete = null;
      BaseStatement2 stmtUpsert = null;

      for (int index = 0; index < batchSize; index++)
      {
         boolean isInsert = false;
         BaseStatement2 action = null;
         SqlParser parser = this.parsers.get(index);
         QueryParameterCollection pars = this.parameterCollections.get(index);

         if (parser.getInsert() != null) {
            if (stmtInsert == null) {
               stmtInsert = new InsertExecutor();
               stmtInsert.setResultSetType(1);
               stmtInsert.setConnection(this.connection);
            }

            action = stmtInsert;
            isInsert = true;
         }
         else if (parser.getUpdate() != null) {
            if (stmtUpdate == null) {
               stmtUpdate = new UpdateExecutor();
               stmtUpdate.setConnection(this.connection);
            }

            action = stmtUpdate;
         }
         else if (parser.getDelete() != null) {
            if (stmtDelete == null) {
               stmtDelete = new DeleteStatementBuilder();
               stmtDelete.setConnection(this.connection);
            }

            action = stmtDelete;
         }
         else if (parser.getUpsert() != null) {
            if (stmtUpsert == null) {
               stmtUpsert = new UpsertExecutor();
               stmtUpsert.setConnection(this.connection);
            }
            action = stmtUpsert;
         }

         // An entry matching no kind runs nothing and writes no status row; its count stays 0 and
         // its error stays null.
         if (action != null)
         {
            IResultSet rstmt = null;
            // The shared executor is set up again for each entry before it runs.
            action.setResultSetType(1);
            action.setContextVariables(this.contextVariables);
            action.setParser(parser);
            action.updateTable();
            try
            {
               try {
                  rstmt = action.execute(pars);
                  this.affectedRows[index] = rstmt.getRowsAffected();
                  // An insert that reports zero rows counts as failed, even though no exception
                  // was thrown.
                  if ((isInsert) && (this.affectedRows[index] == 0))
                     this.batchErrors[index] = new ConnectorException("SimulationDbBatch", "The affectedRows for Input statement is zero.");
               }
               catch (ConnectorException ce)
               {
                  this.affectedRows[index] = 0;
                  this.batchErrors[index] = ce;
               }

               List<ResultRow> rows = null;
               if (this.affectedRows[index] > 0)
               {
                  // Rows of the connection's last result are read only when rows were affected;
                  // returnedRows keeps growing across calls until reset.
                  rows = this.connection.getLastResult().getRows();
                  if ((this.collectResults) && (rows != null))
                  {
                     if (this.returnedRows == null)
                        this.returnedRows = new ArrayList<ResultRow>();
                     this.returnedRows.addAll(rows);
                  }
               }

               UpdateCache bulkLoader = this.connection.getBulkRowsManager();
               // Status row layout: success flag, error code, message, an empty slot, affected
               // count as text; a failure writes "false", the code, the message, null and "0".
               Vector data = new Vector();
               if (this.batchErrors[index] == null)
               {
                  data.add("true");
                  data.add(null);
                  data.add(null);
                  data.add(null);
                  data.add(StringUtils3.fromInt(this.affectedRows[index]));
               }
               else
               {
                  data.add("false");
                  data.add(this.batchErrors[index].getCode());
                  data.add(StringUtils3.messageOf(this.batchErrors[index]));
                  data.add(null);
                  data.add("0");
               }
               if ((this.keyColumns != null) && (this.keyColumns.length > 0))
               {
                  // The row is padded with nulls to the result table's column count and then the
                  // first returned row's key values are appended; with count 7, two nulls follow
                  // the five status fields.
                  int count = bulkLoader.buildResultColumns((ColumnInfo[])null).length;
                  while (data.size() < count)
                     data.add(null);

                  if ((rows != null) && (rows.size() > 0))
                  {
                     ResultRow row = rows.get(0);
                     for (int i = 0; i < this.keyColumns.length; i++) {
                        data.add(row.getAttribute(this.keyColumns[i].getColumnName()));
                     }
                  }

               }

               bulkLoader.replaceRows(UpdateCache.lastResultTable, data);
            } finally {
               // A failure while closing is ignored so it cannot hide the entry's outcome or an
               // exception in flight.
               if (rstmt != null)
                  try {
                     rstmt.close();
                  }
                  catch (Exception e)
                  {
                  }
            }
         }
      }
      // Per-table summaries are logged only at verbosity 2 or above.
      if (this.connection.getVerbosity() >= 2)
      {
         logBatchSummary(StatementType.INSERT);
         logBatchSummary(StatementType.UPDATE);
         logBatchSummary(StatementType.DELETE);
         logBatchSummary(StatementType.UPSERT);
      }
      // This is the internal array; getBatchAffectedRows reads the same values.
      return this.affectedRows;
   }

   /**
    * Groups queued entries by table name, ignoring case, and logs one summary per table; each
    * failed entry also gets its own level-1 log line. Entries are marked once counted, and the
    * inner scan starts at i, so each entry is counted only once. Example: INSERT Orders, INSERT
    * orders, INSERT Items give two summaries, Orders with 2 operations.
    */
   private void logBatchSummary(StatementType statementType)
   {
      boolean[] processed = new boolean[this.parsers.size()];
      String action = "UNKNOWN";

      switch (statementType)
      {
      case INSERT:
         action = "INSERT";
         break;
      case UPDATE:
         action = "UPDATE";
         break;
      case DELETE:
         action = "DELETE";
         break;
      case UPSERT:
         action = "UPSERT";
         break;
      default:
         break;
      }

      for (int i = 0; i < this.parsers.size(); i++)
      {
         if (!processed[i])
         {
            SqlParser parser = this.parsers.get(i);

            if (parser.getStatementType() != statementType)
            {
               processed[i] = true;
               continue;
            }

            // Entries without a table all group under one shared "unknown table" name.
            String tableName = (parser.getStatement().getTable() != null) ? parser.getStatement().getTable().getFullName() : "UNKNOWN TABLE";
            String tableNameLower = tableName.toLowerCase();
            int operations = 0;
            int affected = 0;
            int errors = 0;
            for (int j = i; j < this.parsers.size(); j++)
            {
               if (!processed[j])
               {
                  SqlParser currentParser = this.parsers.get(j);
                  String currentTableNameLower = (currentParser.getStatement().getTable() != null) ? currentParser.getStatement().getTable().getFullName().toLowerCase() : "unknown table";

                  if (tableNameLower.equals(currentTableNameLower))
                  {
                     processed[j] = true;
                     operations++;
                     affected += this.affectedRows[j];
                     if (this.batchErrors[j] != null)
                     {
                        this.connection.getLogger().log(1, LogCategory.EXECUTION, "Executing batch failed. Error: " + StringUtils3.messageOf(this.batchErrors[j]));

                        errors++;
                     }
                  }
               }
            }

            String text = MessageFormatter.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", new Object[] { action, tableName, Integer.valueOf(operations), Integer.valueOf(affected), Integer.valueOf(errors) });

            this.connection.log(2, LogCategory.EXECUTION, text);
         }
      }
   }

   @Override
   public int getBatchAffectedRows(int index)
   {
      // Before any executeBatch, or past the end of the arrays, this gives 0; getBatchError gives
      // null in the same cases.
      return (this.affectedRows != null) && (index < this.affectedRows.length) ? this.affectedRows[index] : 0;
   }

   @Override
   public Exception getBatchError(int index) {
      return (this.batchErrors != null) && (index < this.batchErrors.length) ? this.batchErrors[index] : null;
   }

   @Override
   public int getBatchCount()
   {
      return this.parsers != null ? this.parsers.size() : 0;
   }

   @Override
   public void setContextVariable(String name, String value)
   {
      if (this.contextVariables == null)
         this.contextVariables = new Hashtable<String, String>();

      // Names are stored lower-cased, so names that differ only in case overwrite each other; the
      // map is handed to every executor.
      String nameLower = name.toLowerCase();
      this.contextVariables.put(nameLower, value);
   }

   public SqlParser getParser(int index) throws ConnectorException {
      // Valid indexes run from 0 to size minus 1; anything else raises a ConnectorException.
      if ((this.parsers == null) || (index <= -1) || (index >= this.parsers.size()))
      {
         throw ErrorFactory4.create("Collection", "The {0} {1} out of range", new Object[] { "index", Integer.valueOf(index) });
      }
      return this.parsers.get(index);
   }

   public QueryParameterCollection getParameters(int index) throws ConnectorException
   {
      if ((this.parameterCollections == null) || (index <= -1) || (index >= this.parameterCollections.size()))
      {
         throw ErrorFactory4.create("Collection", "The {0} {1} out of range", new Object[] { "index", Integer.valueOf(index) });
      }
      return this.parameterCollections.get(index);
   }

   /**
    * Makes a shallow copy of an insert or update: new column and parameter lists holding the same
    * objects, so removing or replacing entries leaves the original lists intact. Table and
    * criteria are shared. Any other statement kind is returned unchanged.
    */
   private static SqlStatement copyStatement(SqlStatement stmt)
   {
      SqlStatement copiedStmt;
      if ((stmt instanceof SqlInsertStatement))
         copiedStmt = new SqlInsertStatement(stmt.getDialectProcessor());
      else {
         if (!(stmt instanceof SqlUpdateStatement))
           return stmt;
         copiedStmt = new SqlUpdateStatement(stmt.getDialectProcessor());
      }

      int size = stmt.getColumns().size();
      SqlCollection columns = new SqlCollection();
      for (int i = 0; i < size; i++) {
         columns.add(stmt.getColumns().get(i));
      }SqlCollection params = copiedStmt.getParameterList();
      size = stmt.getParameterList().size();
      for (int i = 0; i < size; i++) {
         params.add(stmt.getParameterList().get(i));
      }copiedStmt.setColumns(columns);
      copiedStmt.setTable(stmt.getTable());
      copiedStmt.setCriteria(stmt.getCriteria());
      return copiedStmt;
   }

   // Flags: 1 = null to empty, 2 = empty to null, 4 = drop null, 8 = drop empty.
   private Object applyNullPolicy(Object value, int flags)
   {
      Object newValue = value;

      if (flags <= 0)
         return newValue;

      if (value == null)
      {
         if ((flags & 0x4) > 0)
           newValue = REMOVE_MARKER;
         else if ((flags & 0x1) > 0)
           newValue = "";

      }
      else if ("".equals(value))
      {
         if ((flags & 0x8) > 0)
           newValue = REMOVE_MARKER;
         else if ((flags & 0x2) > 0) {
           newValue = null;
         }

      }

      return newValue;
   }

   @Override
   public void applyTo(SqlParser parser) throws Exception
   {
   }

   /**
    * Clears only the queued statements; results, returned rows and key columns remain.
    */
   @Override
   public void finish() throws Exception
   {
      clearBatch();
   }

   @Override
   public void setCacheable(boolean isCacheable)
   {
      this.collectResults = isCacheable;
   }

   /**
    * Clears gathered rows and key columns, so the next executeBatch reloads the keys and rebuilds
    * the result table.
    */
   @Override
   public void reset()
   {
      this.returnedRows = null;
      this.keyColumns = null;
      this.keysLoaded = false;
   }

   @Override
   public List<ResultRow> fetchRows()
   {
      return this.returnedRows;
   }

   /**
    * Any existing result table is dropped before the new one is made, so each load begins with an
    * empty status table.
    */
   private void loadKeyColumns(SqlParser parser) throws Exception {
      this.keyColumns = findKeyColumns(parser, this.connection).toArray();

      UpdateCache bulkLoader = this.connection.getBulkRowsManager();

      if (bulkLoader.tableExists(UpdateCache.lastResultTable))
        bulkLoader.dropTable(UpdateCache.lastResultTable);
      bulkLoader.createResultsTable(this.keyColumns);

      this.keysLoaded = true;
   }

   /**
    * Reads the table's column metadata from the connection and keeps the key columns in their
    * original order.
    */
   private static CachedColumns findKeyColumns(SqlParser parser, ConnectionContext connection) throws Exception
   {
      SqlTable table = parser.getStatement().getTable();
      CachedColumns array = new CachedColumns();
      CachedColumns info = connection.getTableColumns(table.getCatalog(), table.getSchema(), table.getName());
      for (int i = 0; i < info.size(); i++) {
         ColumnInfo col = info.getColumn(i);
         if (col.getIsKey())
           array.add(col);
      }
      return array;
   }
}
