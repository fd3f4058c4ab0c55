/*
 * A fixed result set with one row and one column, 'id', holding the string '1' under the dummy
 * table name. The cursor starts before the row, next returns true exactly once, and absolute(-1)
 * rewinds it. getValue reads that single row whatever the cursor position. The static helpers test
 * table names through SqlUtilities.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.sql.Types;

public class DummyResultSet implements IResultSet {

	   public static final String DUMMY_TABLE_NAME = "#dummy";	   
	   private Object[] rows;
	   private int cursor = -1;
	   private ColumnInfo[] metadata;
	   
	   public static DummyResultSet create()
	   {
		   return new DummyResultSet();
	   }
	   
	   // Instances are obtained through create().
	   private DummyResultSet()
	   {
		   // Each row is an Object[] of column values, matching the single metadata entry.
		   rows = new Object[]{ new Object[]{ "1" }};
		   metadata = new ColumnInfo[]{
				   MetaInfo.createFrom(0, DUMMY_TABLE_NAME, DUMMY_TABLE_NAME, "id", "id", new ColumnInfo("id", Types.VARCHAR, 0))
		   };
	   }
	   
	   public static boolean isDummyTable(SqlTable table)
	   {
		   return isDummyName(table.getName());
	   }
	   
	   public static boolean isDummyName(String name)
	   {
		   return SqlUtilities.isDummyTable(name);
	   }
	   
	   public static IResultSet createEmpty()
	   {
		   return create();
	   }
	   
	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#previous()
	    */
	   @Override
	   public boolean previous() throws Exception {
		   return false;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#absolute(int)
	    */
	   @Override
	   public boolean absolute(int n) throws Exception {
		   // Only -1, the position before the row, is accepted; any other position returns false
		   // and leaves the cursor unchanged.
		   if(n == -1) {
			   this.cursor = -1;
			   return true;
		   }
		   return false;
	   }
	   
	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#next()
	    */
	   @Override
	   public boolean next() throws Exception {
		   // The first call moves the cursor from -1 to 0 and returns true; a second call moves it
		   // to 1 and returns false.
		   return ++this.cursor == 0;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#close()
	    */
	   @Override
	   public void close() throws Exception {
	      // no-op
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#getMetadata()
	    */
	   @Override
	   public ColumnInfo[] getMetadata() throws Exception {
		   return this.metadata;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#getValue(int)
	    */
	   @Override
	   public Object getValue(int i) throws Exception {
		   // Indexes outside the one column give null instead of throwing; the type argument of
		   // the overload below is ignored.
		   if(i >= 0 && i < getColumnCount())
			   return ((Object[])this.rows[0])[i];
		   return null;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#getValue(int, int)
	    */
	   @Override
	   public Object getValue(int i, int t) throws Exception {
		   if(i >= 0 && i < getColumnCount())
			   return ((Object[])this.rows[0])[i];
		   return null;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#getColumnCount()
	    */
	   @Override
	   public int getColumnCount() {
		   return this.metadata.length;
	   }

	   /* (non-Javadoc)
	    * @see cdata.sql.IResultSet#getRowsAffected()
	    */
	   @Override
	   public int getRowsAffected() throws Exception {
		   return -1;
	   }

	@Override
	public void addNextPageWatcher(INextPageWatcher watchers) {
		// no-op
	}
}
