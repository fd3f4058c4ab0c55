/*
 * Presents a query split into slices as one forward-only result set. The slices are grouped into a
 * UnitedResultSet. When it runs out of rows, next asks the owner's filter whether the table alias
 * has pending sub-queries, builds their parsers through owner.buildJoin, and continues with a new
 * UnitedResultSet. All batches share one ResultCache and receive the registered page watcher.
 * close clears the cache and closes the alias's sub-queries.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.IResultSet;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

class SlicedResultSet implements IPageResult, IResultSet {
   private ResultHandler owner;
   private ColumnInfo[] metadata;
   private IResultSet currentResult;
   private SqlTable table;
   private IDataAccess dataAccess;
   private QueryContext context;
   private boolean flag;
   private int limit;
   private ResultCache cache;
   private boolean pendingFlag;
   private INextPageWatcher watcher;

   public SlicedResultSet(ResultHandler owner, SqlParser[] parsers, SqlTable table, boolean pendingFlag, IDataAccess dataAccess, QueryContext context, int limit, boolean flag) throws Exception {
      this.owner = owner;
      this.pendingFlag = pendingFlag;
      this.table = table;
      this.dataAccess = dataAccess;
      this.context = context;
      this.limit = limit;
      this.flag = flag;
      // The cache outlives individual batches and is cleared only by close.
      this.cache = new ResultCache(owner.getFilter());

      // Skips batches with no metadata by fetching further pending slices until one opens or none
      // remain, so the set may start with no current result.
      while(parsers != null && !this.openSlices(parsers, true)) {
         parsers = this.fetchPendingSlices();
      }

      // Columns come from the first batch that opened and stay fixed; later batches do not change
      // them.
      this.metadata = this.currentResult == null?null:this.currentResult.getMetadata();
   }

   private boolean openSlices(SqlParser[] parsers, boolean handleEmptyResult) throws Exception {
      CompositeQueryStatement builder = new CompoundQueryStatement();
      TraceListener root = Logging.tracerFor(this.owner.getFilter().getQueryRequest());
      root.traceMessageLevel("Executing h-sliced query! Composing united result set with slices", TraceLevel.ACTION);

      for(int i = 0; i < parsers.length; ++i) {
        SqlParser p = parsers[i];
        builder.addStatement(p.getSelect());
        root.traceSlice(i, p.getStatement().toString());
      }

      UnitedResultSet united = new UnitedResultSet(builder.getStatements(), this.dataAccess, this.context, this.limit, this.owner, this.flag, this.cache, handleEmptyResult);
      // When handleEmptyResult is set, a batch without metadata is dropped. Otherwise the batch is
      // kept even if empty, and next simply moves past it.
      this.currentResult = handleEmptyResult && united.getMetadata() == null?null:united;
      return this.currentResult != null;
   }

   private SqlParser[] fetchPendingSlices() throws Exception {
      TraceListener root = Logging.tracerFor(this.owner.getFilter().getQueryRequest());
      if(!this.owner.getFilter().hasPendingSubQueries(this.table.getAlias())) {
         root.traceMessageLevel("There are no pending slices", TraceLevel.INFO);
         return null;
      } else {
         root.traceMessageLevel("Continue with pending slices", TraceLevel.INFO);
         SqlParser[] parsers = this.owner.buildJoin(this.pendingFlag, true, this.table).getParsers();
         // An empty parser array counts as no pending slices.
         return parsers != null && parsers.length != 0?parsers:null;
      }
   }

   @Override
   public boolean previous() throws Exception {
      return false;
   }

   @Override
   public boolean next() throws Exception {
      while(this.currentResult != null) {
         if(this.currentResult.next()) {
            return true;
         }

         // The exhausted batch is closed before pending slices are looked up.
         this.currentResult.close();
         this.currentResult = null;
         SqlParser[] parsers = null;
         boolean success = false;
         Exception ex = null;
         TraceListener root = Logging.tracerFor(this.owner.getFilter().getQueryRequest());

         try {
            root.traceMessage("Look for pending slices.");
            parsers = this.fetchPendingSlices();
            // openSlices with handleEmptyResult false always sets a result, so success follows
            // whenever pending parsers exist.
            if(parsers != null && this.openSlices(parsers, false) && this.currentResult != null) {
               success = true;
            }
         } catch (Exception e) {
            ex = e;
            throw e;
         } finally {
            // Ends the traced operation whether or not fetching failed, passing on any exception.
            root.endOperation(ex, null);
         }

         if(success) {
            // The new batch is positioned with absolute(-1) and given the watcher registered
            // earlier; the loop then tries its first row.
            this.currentResult.absolute(-1);
            this.currentResult.addNextPageWatcher(this.watcher);
         }
      }

      return false;
   }

   @Override
   public boolean absolute(int row) throws Exception {
      // Only row -1 is handled. It is tried on the current batch; if that fails, next moves to a
      // later batch, where absolute(-2) is applied. Any other row returns false.
      return row == -1?(this.currentResult != null && this.currentResult.absolute(row)?true:(this.next() && this.currentResult != null?this.currentResult.absolute(-2):false)):false;
   }

   @Override
   public void close() throws Exception {
      this.cache.clear();
      if(this.currentResult != null) {
         this.currentResult.close();
         this.currentResult = null;
      }

      // Pending sub-queries of this table alias are closed even if no batch is open.
      this.owner.getFilter().closeSubQueries(this.table.getAlias());
   }

   @Override
   public ColumnInfo[] getMetadata() throws Exception {
      return this.metadata;
   }

   @Override
   public Object getValue(int column) throws Exception {
      return this.currentResult != null?this.currentResult.getValue(column):null;
   }

   @Override
   public Object getValue(int column, int sqlType) throws Exception {
      return this.currentResult != null?this.currentResult.getValue(column, sqlType):null;
   }

   @Override
   public int getColumnCount() {
      return this.metadata != null?this.metadata.length:0;
   }

   @Override
   public int getRowsAffected() throws Exception {
      return this.currentResult != null?this.currentResult.getRowsAffected():0;
   }

   @Override
   public void addNextPageWatcher(INextPageWatcher watcher) {
      this.watcher = watcher;
      if(this.currentResult != null) {
         this.currentResult.addNextPageWatcher(watcher);
      }

   }

   @Override
   public boolean setIndexWithinPage(int row) throws Exception {
      // Only -1 is accepted as an index within a page.
      return row == -1;
   }

   @Override
   public int getRowsInPage() throws Exception {
      // Page size is reported as the current batch's affected-row count, or 0 when no batch is
      // open.
      return this.currentResult == null?0:this.currentResult.getRowsAffected();
   }

   @Override
   public void setCacheSize(int size) throws Exception {
   }

   @Override
   public int getCacheSize() throws Exception {
      // Cache size is fixed at 1, and setCacheSize has no effect.
      return 1;
   }

   @Override
   public boolean moveToFirstPage() throws Exception {
      // Neither page move changes position; both only report whether a batch is open.
      return this.currentResult != null;
   }

   @Override
   public boolean nextPage() throws Exception {
      return this.currentResult != null;
   }

   @Override
   public boolean IsPagingSupport() {
      return true;
   }
}
