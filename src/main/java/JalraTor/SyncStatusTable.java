/*
 * Metadata table sys_syncstatus that exposes stored replication status records. initialize defines
 * ten columns in the slots named by the index constants. queryRows takes the Query filter from the
 * incoming statement, parses it as a replicate statement when one is present, and builds one row
 * per record read from a SyncStatusStore. Row attribute names match the column names, and
 * timestamps and affected-row counts are stored as text.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlReplicateStatement;

import java.util.ArrayList;
import java.util.List;

class SyncStatusTable extends AbstractMetaTable
{
    
    //sys_syncstatus

      
    //NEW COLUMNS GO AT THE BOTTOM
    public static final int REPLICATE_ID= 0;
    /**
     * The constants are both array slots and column ordinals, so existing values must not change.
     * New ones go after OTHER, and the array size in initialize must grow to match.
     */
    public static final int SOURCE = 1;
    public static final int DESTINATION = 2;
    public static final int QUERY = 3;
    public static final int LAST_MOD_TIME = 4;
    public static final int LAST_RUN_TIME= 5;
    public static final int STATUS = 6;
    public static final int INFO = 7;
    public static final int AFFECTED_ROWS = 8;
    public static final int OTHER = 9;
    //NEW COLUMNS GO AT THE BOTTOM
    
	public SyncStatusTable()
	{
		super("sys_syncstatus");
	}	
	
	@Override
	public void initialize() throws Exception
	{
		// Every slot from 0 to 9 is filled before super.initialize runs.
		columns = new ColumnInfo[10];
		
		columns[REPLICATE_ID] = createVarcharColumn(REPLICATE_ID, "ReplicateId", 255);
		columns[SOURCE] = createVarcharColumn(SOURCE, "Source", 4000);
		columns[DESTINATION] = createVarcharColumn(DESTINATION, "Destination", 4000);
		columns[QUERY] = createVarcharColumn(QUERY, "Query", 4000);
        columns[LAST_MOD_TIME] = createTimestampColumn(LAST_MOD_TIME, "LastModTime");
        columns[LAST_RUN_TIME] = createTimestampColumn(LAST_RUN_TIME, "LastRunTime");
		columns[STATUS] = createVarcharColumn(STATUS, "Status", 255);
		columns[INFO] = createVarcharColumn(INFO, "Info", 255);
		columns[AFFECTED_ROWS] = createBigIntColumn(AFFECTED_ROWS, "AffectedRows");
		columns[OTHER] = createVarcharColumn(OTHER, "Other", 4000);
		//NEW COLUMNS GO HERE AT THE BOTTOM
		   
		super.initialize();
	}
	
	@Override
	public List<ResultRow> queryRows(IDataAccess access, SqlQueryStatement query, QueryParameterCollection parameters) throws Exception
	{
		ConnectionWrapper connection = (ConnectionWrapper)access;
		ConnectionContext context = (ConnectionContext)connection.getConnection();
		
		// Only the Query column's filter value is used; no other filter reaches queryStatuses.
		String queryFilter = this.getFilterValue(query, "Query", parameters);		
		return queryStatuses(queryFilter, context);
	}
	
	private List<ResultRow> queryStatuses(String queryFilter, ConnectionContext context) throws Exception 
	{		
		List<ResultRow> rows = new ArrayList<ResultRow>();
		
		SqlReplicateStatement replicateStatement = null;
		// An empty or missing filter leaves the statement null, and that null is what loadStatus
		// receives.
		if(!StringUtils3.isEmpty(queryFilter))
		{
			replicateStatement = SqlParser.Parse(queryFilter).getReplicate();
		}
		
		// The store is built from the connection's cache options and is read with next until it
		// reports no more records.
		SyncStatusStore store = SyncStatusStore.create(context, ReplicateContext.create(context.getSettings().getCacheOptions(), null, null));
		store.loadStatus(replicateStatement);
		while (store.next())
		{				
			ResultRow row = RowBufferFactory.create();
			row.setAttribute("ReplicateId", store.getReplicateId());
			row.setAttribute("Source", store.getSource());
			row.setAttribute("Destination", store.getDestination());
			row.setAttribute("Query", store.getQuery());
			
			// Timestamps are formatted with the pattern yyyy-MM-dd'T'HH:mm:ssZ, and a missing one
			// stays null.
			if(store.getLastModTime() != null)
				row.setAttribute("LastModTime", store.getLastModTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			else
				row.setAttribute("LastModTime", null);
			
			if(store.getLastRunTime() != null)
				row.setAttribute("LastRunTime", store.getLastRunTime().format("yyyy-MM-dd'T'HH:mm:ssZ"));
			else
				row.setAttribute("LastRunTime", null);

			row.setAttribute("Status", store.getStatus());
			row.setAttribute("Info", store.getInfo());
			// AffectedRows is stored as its decimal text.
			row.setAttribute("AffectedRows", store.getAffectedRows() + "");
			row.setAttribute("Other", store.getOther());
			rows.add(row);
		}

		return rows;		
	}
}
