/*
 * Declares a row source that is read one page at a time: paging limits, column metadata, page
 * fetch and advance, row filtering and transforming, a successor cursor, and the join type.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.JoinType;
import cdata.sql.SqlTable;

import java.util.List;

public interface PageCursor extends ValueSource {

    /**
     * The four limits are passed together as plain ints; this interface states no units or
     * defaults beyond their names.
     */
    public void setPagingParams(int pageSize, int maxPageCount, int maxRecords, int prefetchPages);


    public JoinCursor getPageState();


    public int getCurrentPage();


    public void initialize(ResultHandler qb, int recordsAtATime, ColumnInfo[] colInfos) throws Exception;


    public void setAutoFetch(boolean autoFetch) throws Exception;


    /**
     * One cursor can be linked to another through this call.
     */
    public void setSuccessor( PageCursor successor );


    public boolean fetchPage( boolean nextPage ) throws Exception;



    /**
     * Takes a list of rows and returns a list of rows, so a filter can drop entries.
     */
    public List<ValueList> filterRows( List<ValueList> rows ) throws Exception;


    /**
     * Entry point to get an entire page of rows
     * @return Page of rows
     * @throws Exception
     */
    public List<ValueList> readRows() throws Exception;


    public int getRowCount();


    public ColumnInfo[] getColumnInfos();


    public boolean advancePage( boolean nextPage ) throws Exception;


    public boolean hasNextPage();

    public boolean isEndOfData();

    public void setPageWatcher( INextPageWatcher jptWatcher );


    public ValueList transformRow( ValueList row ) throws Exception;

    void setTable(SqlTable table) throws Exception;

    public JoinType getJoinType();
}
