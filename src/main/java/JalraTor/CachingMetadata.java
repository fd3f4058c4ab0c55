/*
 * Wraps a connection so repeated metadata lookups are answered from in-memory tables keyed by
 * catalog, schema and table through CacheContainer.makeKey. Columns, tables and views each have
 * their own Hashtable. A miss queries the connection, using the cluster lookups when it is a
 * ConnectionContext, and stores the result. Default catalog and schema are fetched lazily and kept
 * until clearCaches resets everything.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataMetadata;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

import java.util.Hashtable;

/**
 * Caches table, view and column metadata read from a connection.
 *
 */
final class CachingMetadata implements IDataMetadata
{
	private final IDataConnection connection;
	
	private String catalogName;
	private String schemaName;
	
	private Hashtable<String, CachedColumns> columnCache;
	private Hashtable<String, TableInfoList> tableCache;
	private Hashtable<String, TableInfoList> viewCache;
	
	public CachingMetadata(IDataConnection connection)
	{
		this.columnCache = new Hashtable<String, CachedColumns>();
		this.tableCache = new Hashtable<String, TableInfoList>();
		this.viewCache = new Hashtable<String, TableInfoList>();
		
		this.connection = connection;
	}
	
	@Override
	public ColumnInfo[] getColumnMetadata(String catalog,	String schema, String table) throws Exception 
	{	
		String key = CacheContainer.makeKey(catalog, schema, table);
		
		// Whatever the connection returns for columns is stored, an empty result included, so the
		// same lookup is not repeated until clearCaches.
		if (!columnCache.containsKey(key)) // hit cache first
			columnCache.put(key, new CachedColumns(connection.getColumns(catalog, schema, table))); // otherwise cache returned result
		
		return columnCache.get(key).toArray(); 
	}

	@Override
	public TableInfo[] getTableMetadata(String catalog, String schema, String table) throws Exception
	{ 
		String key = CacheContainer.makeKey(catalog, schema, table);

		// Tables are cached in tableCache and views in viewCache, so a cached table lookup
		// never answers a view lookup with the same names, nor the reverse.
		if (!tableCache.containsKey(key)) // hit cache first
		{
			TableInfo[] rs = new TableInfo[0];
			
			if (connection instanceof ConnectionContext)
			{ 
				rs = ((ConnectionContext)connection).getClusterTables(catalog, schema, table); 
				
			}
			else
			{
				rs = connection.getTables(catalog, schema, table); 
			}

			// Null and empty results are returned without being cached, so a table that appears
			// later is found on the next call.
			if (rs == null) 
				return new TableInfo[0];

			if (rs.length == 0) 
				return rs;

			tableCache.put(key, new TableInfoList(rs));				
		}

		return tableCache.get(key).toArray();
	}

	@Override
	public TableInfo[] getViewMetadata(String catalog, String schema, String table) throws Exception
	{
		String key = CacheContainer.makeKey(catalog, schema, table);
		
		if (!viewCache.containsKey(key)) // hit cache first
		{
			TableInfo[] rs = new TableInfo[0];
			
			if (connection instanceof ConnectionContext)
			{ 
				rs = ((ConnectionContext)connection).getClusterViews(catalog, schema, table); 
				
			}
			else
			{
				rs = connection.getViews(catalog, schema, table); 
			}

			if (rs == null) 
				return new TableInfo[0];

			if (rs.length == 0) 
				return rs;

			viewCache.put(key, new TableInfoList(rs));				
		}

		return viewCache.get(key).toArray();
	}
	
	@Override
	public SpParameterInfo[] getProcedureParameterMetadata(String catalog, String schema, String table) throws Exception
	{
		// Procedure parameters are never looked up; every call gets a new empty array.
		return new SpParameterInfo[0];
	}

	@Override
	public String getDefaultCatalog()
	{
		// If the connection returns null the field stays null, so the connection is asked again on
		// the next call; the same holds for the schema.
		if (catalogName == null)
			catalogName = connection.getCatalogName();
		
		return catalogName;
	}

	@Override
	public String getDefaultSchema()
	{
		if (schemaName == null)
			schemaName = connection.getSchemaName();
		
		return schemaName;
	}
	
	/** Clears out all cached metadata */
	public void clearCaches()
	{	
		tableCache.clear(); 
		viewCache.clear(); 
		columnCache.clear(); 
		
		catalogName = null;
		schemaName = null;
	}

}
