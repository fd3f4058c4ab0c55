package JalraTor;

import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one statement of a query, nested under the resolver of the statement that holds it:
 * the tables of its FROM clause, then the columns that the subclass resolves against them, into
 * the result handler it is given.
 */
public abstract class BaseResolver<T extends ExecutionContext> implements PlanStep<T> {

   private final T context;
   private final SqlStatement statement;
   private final BaseResolver<T> parent;
   private int level;

   protected BaseResolver(T context, SqlStatement statement, BaseResolver<T> parent) {
      this.context = context;
      this.statement = statement;
      this.parent = parent;
   }

   /**
    * A nested statement sits one level below the statement that holds it; the outermost is at 0.
    */
   protected void initialize() {
      this.level = this.parent == null?0:this.parent.getLevel() + 1;
   }

   public T getContext() {
      return this.context;
   }

   public SqlStatement getStatement() {
      return this.statement;
   }

   public BaseResolver<T> getParentResolver() {
      return this.parent;
   }

   public int getLevel() {
      return this.level;
   }

   /**
    * Functions are resolved for the outermost statement, so that a nested statement sees the same
    * functions as the query it belongs to.
    */
   protected SqlStatement getFunctionScope() {
      return this.parent == null?this.statement:this.parent.getFunctionScope();
   }

   /**
    * Resolves the statement into the handler: its tables are stored at this resolver's level, and
    * the resolved columns are handed on by applyContext.
    */
   public void setResultHandler(ResultHandler handler) throws Exception {
      ArrayList<SqlTable> tables = this.resolveFromTables(handler, this.statement);
      handler.setTablesAt(this.level, tables);
      this.applyContext(this.level, handler);
   }

   /**
    * The table of the FROM clause, alone; a subclass adds the tables joined to it.
    */
   protected ArrayList<SqlTable> resolveFromTables(ResultHandler handler, SqlStatement statement) throws Exception {
      ArrayList<SqlTable> tables = new ArrayList<SqlTable>();
      SqlTable table = this.findTableFor(statement);
      if(table != null) {
         tables.add(table);
      }

      return tables;
   }

   /**
    * Starts the resolution over: the steps taken so far are dropped, and a subclass also clears the
    * index of columns it built from them.
    */
   protected void resetIndex(List<PlanStep<T>> steps) {
      steps.clear();
   }

   protected SqlTable findTableFor(SqlStatement statement) {
      return statement.getTable();
   }

   protected abstract void applyContext(int upperIndex, ResultHandler handler) throws Exception;
}
