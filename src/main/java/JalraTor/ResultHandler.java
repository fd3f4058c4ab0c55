package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * This is the contract for the query-planning state that describes a statement's tables, columns,
 * grouping, ordering, paging and join plans.
 */
public interface ResultHandler {
   boolean isSimple();

   List<SqlTable> getTablesAt(int index);

   List<ExprNode> getSelectColumns() throws Exception;

   List<ExprNode> getGroupColumns();

   List<ExprNode> getOrderColumns();

   List<List<ExprNode>> getColumnGroups();

   int getColumnCount();

   ExecutionContext getFilter();

   List<ColumnRef> findColumns(String name) throws Exception;

   /**
    * This sets the row range to be selected, given by start and end.
    */
   void setRange(int start, int end) throws Exception;

   ColumnBinding getTableBinding(SqlTable table, int index) throws Exception;

   ParserSource buildJoin(boolean first, boolean second, SqlTable table) throws Exception;

   SqlQueryStatement addTableWithArgs(SqlQueryStatement statement, SqlTable table, String[] args) throws Exception;

   void setTablesAt(int index, List<SqlTable> tables);

   void setDistinct(boolean distinct);

   void setColumnMap(TreeMap<String, ItemContainer> columns, boolean flag);

   void loadColumns(boolean first, boolean second, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> columnsByTable, ColumnInfo[] columns, int mode) throws Exception;

   void setLimit(int limit);

   int getRowCount();

   void setOffset(int offset);

   int getFlags();

   void includeTable(SqlTable table) throws Exception;

   boolean hasTable(SqlTable table);

   /**
    * Plans are stored per statement, and getPlan reads them back for the same statement.
    */
   void attachPlan(SqlQueryStatement statement, StatementPlan plan);

   StatementPlan getPlan(SqlQueryStatement statement);

   void setAlias2(SqlTable table, String alias);

   boolean isTableUsed(SqlTable table);

   void setColumns(SqlCollection<SqlColumn> columns);

   /**
    * This takes join predicates as the ordering input.
    */
   void setOrderBy(List<JoinCondition> predicates);

   void resetQuery() throws Exception;

   /**
    * This returns the join position for the given join type.
    */
   int getJoinIndex(JoinType joinType);

   void clear();

   CursorState getTableInfo(SqlTable table) throws Exception;

   /**
    * Readies the sub-query that the table holds before it runs, so that isSchemaOnly can tell
    * whether its parent query expects rows from it.
    */
   void prepareSubQuery(SqlTable table) throws Exception;

   /**
    * Whether an empty result is expected from the table, so that its query runs schema-only.
    */
   boolean isSchemaOnly(SqlTable table) throws Exception;

   /**
    * Whether the table's query holds expressions that the engine must evaluate, so that it goes
    * back through the execution model rather than straight to the source.
    */
   boolean requiresEvaluation(SqlTable table) throws Exception;
}
