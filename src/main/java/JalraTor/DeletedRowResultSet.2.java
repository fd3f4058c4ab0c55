package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

/**
 * Wraps a result set and appends one extra trailing column, always reporting false for it, so
 * every row reads as not deleted.
 */
class DeletedRowResultSet implements IResultSet {
   private IResultSet delegate;
   private ColumnInfo[] cachedMetadata;

   public DeletedRowResultSet(IResultSet delegate) {
      this.delegate = delegate;
   }

   @Override
   public boolean previous() throws Exception {
      return this.delegate.previous();
   }

   @Override
   public boolean next() throws Exception {
      return this.delegate.next();
   }

   @Override
   public boolean absolute(int row) throws Exception {
      return this.delegate.absolute(row);
   }

   @Override
   public void close() throws Exception {
      this.delegate.close();
      this.cachedMetadata = null;
   }

   @Override
   public ColumnInfo[] getMetadata() throws Exception {
      // Metadata is built once and cached until close; a second call returns the same array.
      if(this.cachedMetadata == null) {
         ColumnInfo[] baseMetadata = this.delegate.getMetadata();
         ColumnInfo[] extended = new ColumnInfo[baseMetadata.length + 1];

         for(int i = 0; i < baseMetadata.length; ++i) {
            extended[i] = baseMetadata[i];
         }

         // trailing boolean column that flags deleted rows
         MetaInfo deletedColumn = new MetaInfo(baseMetadata.length, "", "", "", "", "_cdatasync_deleted", "_cdatasync_deleted", 16, 0, 0, 0, 0, false, false, false, true, false, false, false, null, null, null);
         // The extra column sits at index equal to the base column count, e.g. base of 5 columns
         // puts it at index 5.
         extended[baseMetadata.length] = deletedColumn;
         this.cachedMetadata = extended;
      }

      return this.cachedMetadata;
   }

   @Override
   public Object getValue(int column) throws Exception {
      // An index equal to the base column count is the appended column and never reaches the
      // delegate.
      return column == this.delegate.getColumnCount()?Boolean.valueOf(false):this.delegate.getValue(column);
   }

   @Override
   public Object getValue(int column, int type) throws Exception {
      return column == this.delegate.getColumnCount()?Boolean.valueOf(false):this.delegate.getValue(column, type);
   }

   @Override
   public int getColumnCount() {
      // One more than the delegate, matching the array built in getMetadata.
      return this.delegate.getColumnCount() + 1;
   }

   @Override
   public int getRowsAffected() throws Exception {
      return this.delegate.getRowsAffected();
   }

   @Override
   public void addNextPageWatcher(INextPageWatcher watcher) {
      this.delegate.addNextPageWatcher(watcher);
   }
}
