/*
 * Serves database metadata (catalogs, schemas, tables, columns, indexes, procedures, functions and
 * their parameters) from an AbstractCatalogReader cache, and calls a source IDataAccess only when
 * the cache holds no usable entry or caching is switched off for that kind. Per-kind switches are
 * computed once in the constructor, but the cache itself is created and initialized in connect(),
 * so connect() must run before any cached getter. Each getter tries up to three cache reads: a
 * fast read that runs only when the cache reports its ENABLED bit, then a read under that kind's
 * entry lock, then a read under the ROOT entry lock. Only when all three find nothing is the
 * source queried under ROOT and the result stored under the kind's entries lock. An expiry seen on
 * the fast read goes to a matching fallback method that refreshes from the source. An expiry seen
 * under ROOT sets a flag, so writeObjects runs before the fresh data is stored.
 */
package JalraTor;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.ILogger;
import cdata.sql.ITableTypeExtension;
import cdata.sql.IndexInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * Hands the connection and source to the ProxyIDataAccess base. Only the metadata getters, connect
 * and disconnect are overridden here; they share the fields below.
 */
public class MetadataCacheDataAccess extends ProxyIDataAccess {
	/**
	 * Source of connection properties, DbOptions values, the logger and the table type extension
	 * for every method in this class.
	 */
	private ExtendedDataConnection connection;
	/**
	 * Live data access, queried when caching is off for a kind or when no cache read returns data.
	 * connect() refuses to run if this is null.
	 */
	private IDataAccess source;
	/**
	 * Resolved in connect() and may stay null; tableTypeOf checks for null before using it.
	 */
	private ITableTypeExtension tableTypeExtension;
	/**
	 * Switches fixed at construction. A false switch sends that kind straight to source and never
	 * touches metaCache.
	 */
	private CacheFlags cacheFlags;
	/**
	 * Null until connect() builds and initializes it. Every cached path dereferences it, so
	 * connect() has to run first.
	 */
	private AbstractCatalogReader metaCache;

	/**
	 * cacheFlags is computed here once, so later changes to the connection's cache properties do
	 * not affect this instance.
	 */
	public MetadataCacheDataAccess(ExtendedDataConnection connection, IDataAccess dataContext) {
		super(connection, dataContext);
		this.connection = connection;
		this.source = dataContext;
		cacheFlags = buildCacheFlags(this.connection);
	}

	/**
	 * Example: with the ENABLED bit clear and no cached catalogs, the CATALOG-locked read and the
	 * ROOT-locked read both return null, so source.getCatalogs() runs, its array is stored through
	 * setCatalogs, and the same array is returned.
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws Exception {

		// Catalogs have no switch of their own; buildCacheFlags copies the schemas setting into
		// this one.
		if (!this.cacheFlags.catalogs) {
			return this.source.getCatalogs();
		}

		CatalogInfo[] catalogs = null;

		// The fast read takes no lock. If it reports expiry, getCatalogsFallback either returns
		// null on a plain miss, so the code below continues, or returns data it fetched from the
		// source.
		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				catalogs = this.metaCache.getCatalogs();
			} catch (CacheExpiredException ex) {
				catalogs = getCatalogsFallback();
			}
			// A null result means nothing is cached yet, so control falls through to the locked
			// reads rather than going live at once.
			if (catalogs != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved catalog from MetaCache Success: {0} results",
								new Object[] { Integer.valueOf(catalogs.length) }));
				return catalogs;
			}
		}

		// The read is repeated while holding the CATALOG entry, so it waits for a thread that
		// holds that entry. An expiry here is ignored on purpose; the ROOT step below detects it
		// again and records it.
		synchronized (this.metaCache.getEntry("CATALOG", null, null, null)) {
			try {
				catalogs = this.metaCache.getCatalogs();
			} catch (CacheExpiredException ex) {
			}
		}

		if (catalogs != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved catalog from MetaCache Success: {0} results",
							new Object[] { Integer.valueOf(catalogs.length) }));
			return catalogs;
		}

		// Last attempt under the root lock; an expired entry is rewritten from the live server
		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {

			// The flag records that the entry exists but is expired. It lets the write step call
			// writeObjects before storing, which a plain miss does not need.
			boolean woot = false;

			try {
				catalogs = this.metaCache.getCatalogs();
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			// Another thread that held ROOT first may have filled the cache, so the same read is
			// tried once more before going live.
			if (catalogs != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved catalog from MetaCache Success: {0} results",
								new Object[] { Integer.valueOf(catalogs.length) }));
				return catalogs;
			}

			// The live query runs while ROOT is held, so callers that lock the same ROOT entry
			// object wait here instead of issuing duplicate source calls.
			CatalogInfo[] liveCatalogs = this.source.getCatalogs();
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved catalog from LiveServer Success: {0} results",
							new Object[] { Integer.valueOf(liveCatalogs == null ? 0 : liveCatalogs.length) }));

			// Every write in this class takes ROOT first and the kind's entries object second.
			// Keeping that nesting order the same in all getters and fallbacks is why the write
			// sits inside the ROOT block.
			synchronized (this.metaCache.getEntries("CATALOG", null, null, null)) {
				if (woot) {
					// The two kind names passed are the enclosing level and then this kind: ROOT
					// and CATALOG here. Every writeObjects call in this class uses that same
					// pairing.
					this.metaCache.writeObjects(null, null, null, "ROOT", "CATALOG");
				}
				// A null live result is stored as it is. The log lines report it as 0 results
				// because of the null guard.
				this.metaCache.setCatalogs(liveCatalogs);
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Inserted catalog into MetaCache Success: {0} results",
								new Object[] { Integer.valueOf(liveCatalogs == null ? 0 : liveCatalogs.length) }));
			}

			return liveCatalogs;
		}
	}

	/**
	 * Uses the same three-read sequence as getCatalogs, keyed by catalog. A null catalog is a
	 * valid key; the log messages show it as <NULL>.
	 */
	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {

		// Schemas share their switch with catalogs, because buildCacheFlags sets both from one
		// isCacheEnabled call.
		if (!this.cacheFlags.schemas) {
			return this.source.getSchemas(catalog);
		}

		SchemaInfo[] schemas = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				schemas = this.metaCache.getSchemas(catalog);
			} catch (CacheExpiredException ex) {
				// getSchemasFallback returns null on a plain miss, so this method continues with
				// the locked reads. It returns source data only when the entry was still expired
				// on its own re-read.
				schemas = getSchemasFallback(catalog);
			}

			if (schemas != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { catalog == null ? "<NULL>" : catalog,
										Integer.valueOf(schemas.length) }));
				return schemas;
			}
		}

		// This lock object is keyed by catalog, so schema reads for different catalogs lock
		// different entry objects.
		synchronized (this.metaCache.getEntry("SCHEMA", catalog, null, null)) {
			try {
				schemas = this.metaCache.getSchemas(catalog);
			} catch (CacheExpiredException ex) {
			}
		}

		if (schemas != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved schema from MetaCache: [{0}] Success: {1} results",
							new Object[] { catalog == null ? "<NULL>" : catalog, Integer.valueOf(schemas.length) }));
			return schemas;
		}

		// The final cache attempt runs under ROOT, the same object the other getters use before
		// any source query.
		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {

			boolean woot = false;

			try {
				schemas = this.metaCache.getSchemas(catalog);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (schemas != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { catalog == null ? "<NULL>" : catalog,
										Integer.valueOf(schemas.length) }));
				return schemas;
			}

			// Still holding ROOT, the source is queried with the caller's catalog exactly; schemas
			// are not widened the way tables and columns can be.
			SchemaInfo[] liveSchemas = this.source.getSchemas(catalog);

			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved schema from LiveServer: [{0}] Success: {1} results",
							new Object[] { catalog == null ? "<NULL>" : catalog,
									Integer.valueOf(liveSchemas == null ? 0 : liveSchemas.length) }));

			synchronized (this.metaCache.getEntries("SCHEMA", catalog, null, null)) {
				if (woot) {
					// Passes the CATALOG and SCHEMA pair under the requested catalog, which
					// happens only when the ROOT-locked read reported expiry.
					this.metaCache.writeObjects(catalog, null, null, "CATALOG", "SCHEMA");
				}

				this.metaCache.setSchemas(catalog, liveSchemas);

				this.connection.log(2, LogCategory.INFO, MessageFormatter.format(
						"Inserted schema into MetaCache: [{0}] Success: {1} results", new Object[] {
								catalog == null ? "<NULL>" : catalog, Integer.valueOf(liveSchemas == null ? 0 : liveSchemas.length) }));
			}

			return liveSchemas;
		}
	}

	/**
	 * Example: tableTypes {"TABLE","VIEW"} with no QueryFullMetadata option gives useTableTypes
	 * null. The cache or source is asked for every type, and filterTablesByType then keeps only
	 * TABLE and VIEW rows. A single type such as {"TABLE"} is passed through unchanged and no
	 * filtering follows.
	 */
	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception {

		// Views share this switch; buildCacheFlags sets both from the Tables setting.
		if (!this.cacheFlags.tables) {
			return this.source.getTables(catalog, schema, table, tableTypes);
		}

		String[] useTableTypes = null;

		// Only a single requested table type is passed through; other requests are filtered afterwards
		if (tableTypes == null || (hasFullMetadataOption("Tables") && hasFullMetadataOption("Views"))) {
			// When both Tables and Views are in QueryFullMetadata, the types are dropped even for
			// a single requested type. The identity check further down then filters the result
			// back to what was asked.
			useTableTypes = null;
		} else if (tableTypes.length == 1) {
			// Passing the caller's own array matters: the reference comparisons below depend on it
			// to skip filtering.
			useTableTypes = tableTypes;
		} else {
			useTableTypes = null;
		}

		TableInfo[] tables = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				tables = this.metaCache.getTables(catalog, schema, table, useTableTypes);
			} catch (CacheExpiredException ex) {
				// getTablesFallback receives the narrowed type list. Filtering to the caller's
				// full list happens just below, whichever path produced the rows.
				tables = getTablesFallback(catalog, schema, table, useTableTypes);
			}

			if (tables != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format(
								"Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
								new Object[] { table == null ? "<NULL>" : table,
										useTableTypes == null ? "<NULL>" : useTableTypes[0],
										Integer.valueOf(tables.length) }));

				// This is a reference comparison. It is true exactly when useTableTypes was set to
				// null while tableTypes was not, so filtering runs only when the type list was
				// widened.
				if (useTableTypes != tableTypes) {
					tables = filterTablesByType(tables, tableTypes);
				}
				return tables;
			}
		}

		// Locked by the requested table name, which can be null when all tables of a schema are
		// asked for.
		synchronized (this.metaCache.getEntry("TABLE", catalog, schema, table)) {
			try {
				tables = this.metaCache.getTables(catalog, schema, table, useTableTypes);
			} catch (CacheExpiredException ex) {
			}
		}

		if (tables != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format(
							"Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
							new Object[] { table == null ? "<NULL>" : table,
									useTableTypes == null ? "<NULL>" : useTableTypes[0],
									Integer.valueOf(tables.length) }));
			// Each return path repeats the same type filter, so the result does not depend on
			// which step found the data.
			if (useTableTypes != tableTypes) {
				tables = filterTablesByType(tables, tableTypes);
			}
			return tables;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {

			boolean woot = false;

			try {
				// A second ROOT-locked read catches data stored by a thread that held ROOT just
				// before this one.
				tables = this.metaCache.getTables(catalog, schema, table, useTableTypes);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (tables != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format(
								"Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
								new Object[] { table == null ? "<NULL>" : table,
										useTableTypes == null ? "<NULL>" : useTableTypes[0],
										Integer.valueOf(tables.length) }));

				if (useTableTypes != tableTypes) {
					tables = filterTablesByType(tables, tableTypes);
				}
				return tables;
			}

			// These keys are used for the live query and the cache write, and they can be wider
			// than what the caller asked for.
			String wootCatalog = catalog;
			String wootSchema = schema;

			// By default the table name is left out of the live query. It is passed only when the
			// provider supports exact table filtering or a pseudo table provider is configured, so
			// a single-table request normally fetches and caches the whole schema's tables.
			String wootTable = null;

			boolean supportsExactFilter = DataAccessProvider.optionBuilder.getConfigAsBoolean(
					DbOptions.SupportsMetadataTableExactFilter, false);

			boolean isDynamicTable = DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.PseudoTableProvider) != null;

			if ((supportsExactFilter) || (isDynamicTable)) {
				wootTable = table;
			}

			// When the full-metadata option covers every requested type, the fetch is widened
			// further to all catalogs and schemas.
			if (shouldSkipTableFilter(tableTypes)) {
				wootCatalog = null;
				wootSchema = null;
				wootTable = null;
			}

			TableInfo[] liveTableInfos = this.source.getTables(wootCatalog, wootSchema, wootTable, useTableTypes);

			// The lock uses the caller's keys, while writeObjects and setTables below use the
			// possibly widened keys.
			synchronized (this.metaCache.getEntries("TABLE", catalog, schema, table)) {

				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format(
								"Retrieved table schema from LiveServer: Table: [{0}] TableType: [{1}] Success: {2} results",
								new Object[] { table == null ? "<NULL>" : table,
										useTableTypes == null ? "<NULL>" : useTableTypes[0],
										Integer.valueOf(liveTableInfos == null ? 0 : liveTableInfos.length) }));

				if (woot) {
					this.metaCache.writeObjects(wootCatalog, wootSchema, wootTable, "SCHEMA", "TABLE");
				}

				// Storing under the widened keys lets one live call fill the entries that later
				// lookups for other tables in the same scope read.
				this.metaCache.setTables(wootCatalog, wootSchema, wootTable, useTableTypes, liveTableInfos);

				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format(
								"Inserted table schema into MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results",
								new Object[] { table == null ? "<NULL>" : table,
										useTableTypes == null ? "<NULL>" : useTableTypes[0],
										Integer.valueOf(liveTableInfos == null ? 0 : liveTableInfos.length) }));
			}

			tables = liveTableInfos;
			// When the name was dropped from the live query, the live result holds more than the
			// requested table, so the cache just filled is read again under the caller's keys.
			// Example: table Orders with exact filtering off gives wootTable null, so the source
			// returns the schema's tables and the cache is then read for Orders.
			if (table != null && wootTable == null) {
				tables = this.metaCache.getTables(catalog, schema, table, useTableTypes);
			}

			if (useTableTypes != tableTypes) {
				tables = filterTablesByType(tables, tableTypes);
			}
			return tables;
		}
	}

	/**
	 * Cached column lists are looked up by table only. The column argument is applied afterwards
	 * with filterColumnsByName, so one cached list serves any column filter on that table.
	 */
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {

		if (!this.cacheFlags.columns) {
			return this.source.getColumns(catalog, schema, table, column);
		}
		ColumnInfo[] columns = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				columns = this.metaCache.getColumns(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// getColumnsFallback already applies the column filter itself, so its non-null
				// result is filtered again by name here, which keeps the same rows.
				columns = getColumnsFallback(catalog, schema, table, column);
			}
			if (columns != null) {
				if (!StringUtils3.isNullOrEmpty(column)) {
					columns = filterColumnsByName(columns, column);
				}
				if (this.connection.getLogger() != null) {
					this.connection.log(2, LogCategory.INFO,
							MessageFormatter.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results",
									new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(columns.length) }));
				}
				return columns;
			}
		}

		// The entry object and the Columns full-metadata option are read before the lock. The
		// option value taken here decides the fetch scope for the rest of this call.
		Object entry = this.metaCache.getEntry("COLUMNS", catalog, schema, table);
		boolean useFullMetadata = hasFullMetadataOption("Columns");

		synchronized (entry) {
			try {
				columns = this.metaCache.getColumns(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (columns != null) {
			if (!StringUtils3.isNullOrEmpty(column)) {
				columns = filterColumnsByName(columns, column);
			}
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(columns.length) }));
			return columns;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {

			boolean woot = false;

			try {
				// If this read reports expiry, the flag makes the later store call writeObjects
				// under the possibly widened keys.
				columns = this.metaCache.getColumns(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (columns != null) {
				if (!StringUtils3.isNullOrEmpty(column)) {
					columns = filterColumnsByName(columns, column);
				}
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved column schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(columns.length) }));
				return columns;
			}

			String wootCatalog = catalog;
			String wootSchema = schema;
			String wootTable = table;

			// With Columns in QueryFullMetadata, the live call asks for every column of every
			// table with no column filter, so a single call fills the cache broadly.
			if (useFullMetadata) {
				wootCatalog = null;
				wootSchema = null;
				wootTable = null;
			}

			// Without full metadata, the column name goes straight to the source, which returns
			// only the matching columns.
			ColumnInfo[] liveColumns = this.source.getColumns(wootCatalog, wootSchema, wootTable,
					useFullMetadata ? null : column);

			// A column-filtered result is only cached when the full metadata is fetched
			if (useFullMetadata || StringUtils3.isNullOrEmpty(column)) {
				this.connection.log(2, LogCategory.INFO, MessageFormatter.format(
						"Retrieved column schema from LiveServer: [{0}] Success: {1} results", 
						new Object[] { table == null ? "<NULL>" : table, 
								Integer.valueOf(liveColumns == null ? 0 : liveColumns.length) }));

				// The entries lock uses the caller's keys, while the store uses the widened ones,
				// as in getTables.
				synchronized (this.metaCache.getEntries("COLUMNS", catalog, schema, table)) {
					if (woot) {
						this.metaCache.writeObjects(wootCatalog, wootSchema, wootTable, "TABLE", "COLUMNS");
					}

					// Example: a request for table T with no column filter and no full option
					// stores T's columns under catalog, schema and T, then returns liveColumns
					// without a second cache read.
					this.metaCache.setColumns(wootCatalog, wootSchema, wootTable, liveColumns);

					this.connection.log(2, LogCategory.INFO,
							MessageFormatter.format("Inserted column schema into MetaCache: [{0}] Success: {1} results",
									new Object[] { wootCatalog == null ? "<NULL>" : wootCatalog,
											Integer.valueOf(liveColumns == null ? 0 : liveColumns.length) }));
				}

				columns = liveColumns;
				// After a full fetch, liveColumns spans all tables, so the requested table is read
				// back from the cache and then narrowed by column name.
				if (useFullMetadata) {
					columns = this.metaCache.getColumns(catalog, schema, table);

					if (!StringUtils3.isNullOrEmpty(column)) {
						columns = filterColumnsByName(columns, column);
					}
				}

				return columns;
			}

			// Reached only for a column-filtered fetch without full metadata. The source already
			// applied the filter, and the rows are returned without being cached or logged.
			return liveColumns;
		}
	}

	/**
	 * Uses the same three-read sequence as getCatalogs, keyed by catalog, schema and table. The
	 * keys are never widened and the result is not filtered.
	 */
	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {

		if (!this.cacheFlags.indexes) {
			return this.source.getIndexes(catalog, schema, table);
		}
		IndexInfo[] indexes = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				indexes = this.metaCache.getIndexes(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// A plain miss in getIndexesFallback returns null and leads to the locked reads. A
				// repeated expiry makes the fallback query the source and store the result itself.
				indexes = getIndexesFallback(catalog, schema, table);
			}
			if (indexes != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(indexes.length) }));
				return indexes;
			}
		}

		// The INDEXES entry for this exact table is locked, so index reads for different tables
		// lock different entry objects.
		synchronized (this.metaCache.getEntry("INDEXES", catalog, schema, table)) {
			try {
				indexes = this.metaCache.getIndexes(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (indexes != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table, 
									Integer.valueOf(indexes.length) }));
			return indexes;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {
			boolean woot = false;

			try {
				indexes = this.metaCache.getIndexes(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (indexes != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(indexes.length) }));
				return indexes;
			}

			// Indexes are fetched for the exact requested keys, unlike tables and columns, which
			// can be widened by options.
			IndexInfo[] liveIndexes = this.source.getIndexes(catalog, schema, table);

			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved indexes schema from LiveServer: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table,
									Integer.valueOf(liveIndexes == null ? 0 : liveIndexes.length) }));

			synchronized (this.metaCache.getEntries("INDEXES", catalog, schema, table)) {
				if (woot) {
					// Indexes are recorded under the TABLE level, the same parent name that
					// columns use.
					this.metaCache.writeObjects(catalog, schema, table, "TABLE", "INDEXES");
				}

				this.metaCache.setIndexes(catalog, schema, table, liveIndexes);

				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Inserted indexes schema into MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(liveIndexes == null ? 0 : liveIndexes.length) }));
			}

			return liveIndexes;
		}
	}

	/**
	 * Uses the same cache-then-source sequence as getIndexes for procedures. The third key is
	 * named table here and is passed unchanged to both cache and source.
	 */
	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String table) throws Exception {

		if (!this.cacheFlags.procedures) {
			return this.source.getProcedures(catalog, schema, table);
		}
		SpInfo[] procedures = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				procedures = this.metaCache.getProcedures(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// getProceduresFallback may return live data after a second expiry, or null on a
				// plain miss.
				procedures = getProceduresFallback(catalog, schema, table);
			}
			if (procedures != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(procedures.length) }));
				return procedures;
			}
		}

		synchronized (this.metaCache.getEntry("PROCEDURE", catalog, schema, table)) {
			try {
				procedures = this.metaCache.getProcedures(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (procedures != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(procedures.length) }));
			return procedures;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {
			boolean woot = false;

			try {
				procedures = this.metaCache.getProcedures(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (procedures != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(procedures.length) }));
				return procedures;
			}

			SpInfo[] liveProcedures = this.source.getProcedures(catalog, schema, table);

			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved procedure schema from LiveServer: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table, 
									Integer.valueOf(liveProcedures == null ? 0 : liveProcedures.length) }));

			synchronized (this.metaCache.getEntries("PROCEDURE", catalog, schema, table)) {
				if (woot) {
					// Procedures hang off the SCHEMA level in writeObjects, as functions do,
					// rather than off TABLE.
					this.metaCache.writeObjects(catalog, schema, table, "SCHEMA", "PROCEDURE");
				}

				this.metaCache.setProcedures(catalog, schema, table, liveProcedures);

				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Inserted procedure schema into MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(liveProcedures == null ? 0 : liveProcedures.length) }));
			}

			return liveProcedures;
		}
	}

	/**
	 * Follows the same sequence for procedure parameters, keyed by the same three values as
	 * getProcedures. The PARAMETERS lock keys are kept apart from the PROCEDURE ones.
	 */
	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String table) throws Exception {

		if (!this.cacheFlags.procedureParameters) {
			return this.source.getProcedureParameters(catalog, schema, table);
		}
		SpParameterInfo[] procedureParameters = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				procedureParameters = this.metaCache.getProcedureParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// getProcedureParametersFallback reads and refreshes without entry locks; a plain
				// miss still returns null here.
				procedureParameters = getProcedureParametersFallback(catalog, schema, table);
			}

			if (procedureParameters != null) {
				this.connection
						.log(2, LogCategory.INFO,
								MessageFormatter.format(
										"Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
										new Object[] { table == null ? "<NULL>" : table,
												Integer.valueOf(procedureParameters.length) }));
				return procedureParameters;
			}
		}

		synchronized (this.metaCache.getEntry("PARAMETERS", catalog, schema, table)) {
			try {
				procedureParameters = this.metaCache.getProcedureParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (procedureParameters != null) {
			this.connection
					.log(2, LogCategory.INFO,
							MessageFormatter.format(
									"Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
									new Object[] { table == null ? "<NULL>" : table,
											Integer.valueOf(procedureParameters.length) }));
			return procedureParameters;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {
			boolean woot = false;

			try {
				procedureParameters = this.metaCache.getProcedureParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (procedureParameters != null) {
				this.connection
						.log(2, LogCategory.INFO,
								MessageFormatter.format(
										"Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results",
										new Object[] { table == null ? "<NULL>" : table,
												Integer.valueOf(procedureParameters.length) }));
				return procedureParameters;
			}

			SpParameterInfo[] liveProcedureParameters = this.source.getProcedureParameters(catalog, schema, table);
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format(
							"Retrieved procedure parameters schema from LiveServer: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table,
									Integer.valueOf(liveProcedureParameters == null ? 0 : 
										liveProcedureParameters.length) }));

			synchronized (this.metaCache.getEntries("PARAMETERS", catalog, schema, table)) {
				if (woot) {
					// PROCEDURE is passed as the parent level, tying these parameters to the
					// procedure entry with the same keys.
					this.metaCache.writeObjects(catalog, schema, table, "PROCEDURE", "PARAMETERS");
				}

				this.metaCache.setProcedureParameters(catalog, schema, table, liveProcedureParameters);

				this.connection.log(1, LogCategory.INFO,
						MessageFormatter.format(
								"Inserted procedure parameters schema into MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(liveProcedureParameters == null ? 0 : 
											liveProcedureParameters.length) }));
			}

			return liveProcedureParameters;
		}
	}

	/**
	 * Applies the cache-then-source sequence to functions, using FUNCTION entry locks. Otherwise
	 * it matches getProcedures.
	 */
	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String table) throws Exception {

		if (!this.cacheFlags.functions) {
			return this.source.getFunctions(catalog, schema, table);
		}
		SpInfo[] functions = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				functions = this.metaCache.getFunctions(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// A null from getFunctionsFallback lets control continue to the FUNCTION-locked
				// read below.
				functions = getFunctionsFallback(catalog, schema, table);
			}

			if (functions != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(functions.length) }));
				return functions;
			}
		}

		synchronized (this.metaCache.getEntry("FUNCTION", catalog, schema, table)) {
			try {
				functions = this.metaCache.getFunctions(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (functions != null) {
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table, Integer.valueOf(functions.length) }));
			return functions;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {
			boolean woot = false;

			try {
				functions = this.metaCache.getFunctions(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (functions != null) {
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Retrieved function schema from MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(functions.length) }));
				return functions;
			}

			// The live fetch runs under ROOT with the exact keys, and its result is stored before
			// it is returned.
			SpInfo[] liveFunctions = this.source.getFunctions(catalog, schema, table);
			this.connection.log(2, LogCategory.INFO, MessageFormatter.format(
					"Retrieved function schema from LiveServer: [{0}] Success: {1} results", 
					new Object[] { table == null ? "<NULL>" : table,
							Integer.valueOf(liveFunctions == null ? 0 : liveFunctions.length) }));

			synchronized (this.metaCache.getEntries("FUNCTION", catalog, schema, table)) {
				if (woot) {
					this.metaCache.writeObjects(catalog, schema, table, "SCHEMA", "FUNCTION");
				}

				this.metaCache.setFunctions(catalog, schema, table, liveFunctions);
				this.connection.log(2, LogCategory.INFO,
						MessageFormatter.format("Inserted function schema into MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(liveFunctions == null ? 0 : liveFunctions.length) }));
			}
			return liveFunctions;
		}
	}

	/**
	 * Applies the same sequence to function parameters, using FUNC_PARAMETERS entry locks and the
	 * FUNCTION parent level on refresh.
	 */
	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String table) throws Exception {

		if (!this.cacheFlags.functionParameters) {
			return this.source.getFunctionParameters(catalog, schema, table);
		}
		SpParameterInfo[] functionParameters = null;

		if (hasFlag(this.metaCache, CacheFlag.ENABLED)) {
			try {
				functionParameters = this.metaCache.getFunctionParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				// getFunctionParametersFallback, like the procedure-parameters fallback, takes no
				// entry locks of its own.
				functionParameters = getFunctionParametersFallback(catalog, schema, table);
			}

			if (functionParameters != null) {
				this.connection
						.log(2, LogCategory.INFO,
								MessageFormatter.format(
										"Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
										new Object[] { table == null ? "<NULL>" : table,
												Integer.valueOf(functionParameters.length) }));
				return functionParameters;
			}
		}

		synchronized (this.metaCache.getEntry("FUNC_PARAMETERS", catalog, schema, table)) {
			try {
				functionParameters = this.metaCache.getFunctionParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
			}
		}

		if (functionParameters != null) {
			this.connection
					.log(2, LogCategory.INFO,
							MessageFormatter.format(
									"Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
									new Object[] { table == null ? "<NULL>" : table,
											Integer.valueOf(functionParameters.length) }));
			return functionParameters;
		}

		synchronized (this.metaCache.getEntry("ROOT", null, null, null)) {
			boolean woot = false;

			try {
				functionParameters = this.metaCache.getFunctionParameters(catalog, schema, table);
			} catch (CacheExpiredException ex) {
				woot = true;
			}

			if (functionParameters != null) {
				this.connection
						.log(2, LogCategory.INFO,
								MessageFormatter.format(
										"Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results",
										new Object[] { table == null ? "<NULL>" : table,
												Integer.valueOf(functionParameters.length) }));
				return functionParameters;
			}

			SpParameterInfo[] liveFunctionParameters = this.source.getFunctionParameters(catalog, schema, table);
			this.connection.log(2, LogCategory.INFO,
					MessageFormatter.format(
							"Retrieved function parameters schema from LiveServer: [{0}] Success: {1} results",
							new Object[] { table == null ? "<NULL>" : table,
									Integer.valueOf(liveFunctionParameters == null ? 0 : 
										liveFunctionParameters.length) }));

			synchronized (this.metaCache.getEntries("FUNC_PARAMETERS", catalog, schema, table)) {
				if (woot) {
					// Pairs FUNCTION with FUNC_PARAMETERS, matching the pairing used in
					// getFunctionParametersFallback.
					this.metaCache.writeObjects(catalog, schema, table, "FUNCTION", "FUNC_PARAMETERS");
				}

				this.metaCache.setFunctionParameters(catalog, schema, table, liveFunctionParameters);

				this.connection.log(1, LogCategory.INFO,
						MessageFormatter.format(
								"Inserted function parameters schema into MetaCache: [{0}] Success: {1} results",
								new Object[] { table == null ? "<NULL>" : table,
										Integer.valueOf(liveFunctionParameters == null ? 0 : 
											liveFunctionParameters.length) }));
			}

			return liveFunctionParameters;
		}
	}

	/**
	 * Must run before any cached getter: it looks up the table type extension, then builds and
	 * initializes metaCache. Any failure in those steps is logged as an error with code
	 * MetadataCacheContext when a logger exists, then rethrown.
	 */
	@Override
	public void connect() throws Exception {

		// Checked before any cache work, so a missing source fails fast with its own message
		// instead of failing inside a getter.
		if (this.source == null) {
			throw new ConnectorException("MetadataCacheContext", "There is no source DataContext!");
		}
		try {
			// A null result is accepted; tableTypeOf then classifies types by matching against
			// TABLE instead.
			this.tableTypeExtension = (ITableTypeExtension) this.connection.getByClass(ITableTypeExtension.class);
			MetadataFactory factory = new MetadataFactory();
			this.metaCache = factory.createMetadata(this.connection);
			// initialize() runs before metaCache is used by any getter, and a failure here leaves
			// connect() throwing.
			this.metaCache.initialize();
		} catch (Exception ex) {
			ILogger logger = this.connection.getLogger();
			if (logger != null) {
				String code = "MetadataCacheContext";
				logger.log(1, LogCategory.ERROR.withCode(code), StringUtils3.messageOf(ex));
			}
			// The original exception is kept as the cause, and its message is reused so callers
			// see the same text that was logged.
			throw new Exception(StringUtils3.messageOf(ex), ex);
		}
	}

	/**
	 * Releases only the cache read through finishRead; the source data access is not touched here.
	 */
	@Override
	public void disconnect() throws Exception {

		// Guards against disconnect() being called without a successful connect().
		if (this.metaCache != null) {
			this.metaCache.finishRead();
		}
	}

	/**
	 * Example: cachemetadataschemas set to false makes the Schemas check false, so both catalogs
	 * and schemas go straight to source. Catalogs and schemas come from one isCacheEnabled call,
	 * as do views and tables.
	 */
	public static CacheFlags buildCacheFlags(ExtendedDataConnection connection) {
		CacheFlags cacheFlags = new CacheFlags();

		cacheFlags.catalogs = (cacheFlags.schemas = isCacheEnabled(MetadataType.Schemas, connection));

		cacheFlags.views = (cacheFlags.tables = isCacheEnabled(MetadataType.Tables, connection));

		// Each remaining kind has its own check, with no sharing between them.
		cacheFlags.columns = isCacheEnabled(MetadataType.Columns, connection);
		cacheFlags.procedures = isCacheEnabled(MetadataType.Procedures, connection);
		cacheFlags.functions = isCacheEnabled(MetadataType.Functions, connection);
		cacheFlags.procedureParameters = isCacheEnabled(MetadataType.SpParameters, connection);
		cacheFlags.functionParameters = isCacheEnabled(MetadataType.FunctionParameters, connection);
		cacheFlags.indexes = isCacheEnabled(MetadataType.Indexes, connection);

		return cacheFlags;
	}

	/**
	 * Reads, for each metadata kind, whether the QueryFullMetadata option names it.
	 */
	public static TableTypeNames buildTableTypeNames(ExtendedDataConnection connection) {
		// Every field comes from CriteriaUtil.isEnabled with the kind's option name; procedure
		// parameters use the name SPParameters.
		TableTypeNames tableTypes = new TableTypeNames();

		tableTypes.catalogs = CriteriaUtil.isEnabled(connection, "Catalogs");
		tableTypes.schemas = CriteriaUtil.isEnabled(connection, "Schemas");

		tableTypes.tables = CriteriaUtil.isEnabled(connection, "Tables");
		tableTypes.views = CriteriaUtil.isEnabled(connection, "Views");

		tableTypes.columns = CriteriaUtil.isEnabled(connection, "Columns");
		tableTypes.procedures = CriteriaUtil.isEnabled(connection, "Procedures");
		tableTypes.spParameters = CriteriaUtil.isEnabled(connection, "SPParameters");

		tableTypes.indexes = CriteriaUtil.isEnabled(connection, "Indexes");

		return tableTypes;
	}

	/**
	 * Package-private accessor; it returns null before connect() has run.
	 */
	AbstractCatalogReader getMetaCache() {
		return this.metaCache;
	}

	/**
	 * Example: with QueryFullMetadata set to {"Columns"}, the name Columns gives true and Tables
	 * gives false. A missing or empty option gives false for every name. The option is read again
	 * on each call.
	 */
	protected boolean hasFullMetadataOption(String name) {
		String[] values = (String[]) this.connection.getDbOption(DbOptions.QueryFullMetadata);

		if ((values == null) || (values.length <= 0)) {
			return false;
		}

		return StringUtils3.indexOf(values, name) > -1;
	}

	/**
	 * Classifies a type name as T or V. With an extension, any type it lists counts as T; without
	 * one, only a match with TABLE does. Example with no extension: TABLE gives T and VIEW gives
	 * V.
	 */
	protected String tableTypeOf(String tableType) {
		if (this.tableTypeExtension != null) {
			return StringUtils3.indexOf(this.tableTypeExtension.getTableTypes(), tableType) > -1 ? "T" : "V";
		}

		return StringUtils3.matches("TABLE", tableType) ? "T" : "V";
	}

	/**
	 * For Tables, Schemas and Indexes, a singular connection property is checked first, then the
	 * plural one, then the DbOptions value, which defaults to true. Example: cachemetadatatable
	 * empty and cachemetadatatables set to false gives false; both empty gives the
	 * CacheMetadataTables option. Any exception while parsing returns the option value.
	 */
	private static boolean isCacheEnabled(MetadataType type, ExtendedDataConnection connection) {
		switch (type) {
		case Tables:
			String tableProperty = connection.getConnectionProperty("cachemetadatatable");
			String tablesProperty = connection.getConnectionProperty("cachemetadatatables");

			// The option value is both the final default and the parse default for either
			// property.
			boolean namedCached = connection.getBooleanOption(DbOptions.CacheMetadataTables, true);
			try {
				if (!StringUtils3.isNullOrEmpty(tableProperty))
					return StringUtils3.parseBoolean(tableProperty, namedCached);
				if (StringUtils3.isNullOrEmpty(tablesProperty)) {
					return namedCached;
				}
				return StringUtils3.parseBoolean(tablesProperty, namedCached);
			} catch (Exception ex) {
				return namedCached;
			}

		// Catalogs falls through to the Schemas branch, so both kinds read the same schema
		// properties.
		case Catalogs:
		case Schemas:
			String schemaProperty = connection.getConnectionProperty("cachemetadataschema");
			String schemasProperty = connection.getConnectionProperty("cachemetadataschemas");

			boolean schemaCached = connection.getBooleanOption(DbOptions.CacheMetadataSchemas, true);
			try {
				if (!StringUtils3.isNullOrEmpty(schemaProperty))
					return StringUtils3.parseBoolean(schemaProperty, schemaCached);
				if (StringUtils3.isNullOrEmpty(schemasProperty)) {
					return schemaCached;
				}
				return StringUtils3.parseBoolean(schemasProperty, schemaCached);
			} catch (Exception ex) {
				return schemaCached;
			}

		// The remaining kinds read one boolean connection property each, with the matching
		// DbOptions value, default true, as its default.
		case Functions:
			return connection.getBooleanProperty("cachemetadatafunctions",
					connection.getBooleanOption(DbOptions.CacheMetadataFunctions, true));

		case FunctionParameters:
			return connection.getBooleanProperty("cachemetadatafunctionparameters",
					connection.getBooleanOption(DbOptions.CacheMetadataFunctionParameters, true));

		case Indexes:
			String indexProperty = connection.getConnectionProperty("cachemetadataindex");
			String indexesProperty = connection.getConnectionProperty("cachemetadataindexes");

			boolean indexesCached = connection.getBooleanOption(DbOptions.CacheMetadataIndex, true);

			try {
				if (!StringUtils3.isNullOrEmpty(indexProperty))
					return StringUtils3.parseBoolean(indexProperty, indexesCached);
				if (StringUtils3.isNullOrEmpty(indexesProperty)) {
					return indexesCached;
				}
				return StringUtils3.parseBoolean(indexesProperty, indexesCached);
			} catch (Exception ex) {
				return indexesCached;
			}

		case Columns:
			return connection.getBooleanProperty("cachemetadatatablecolumns",
					connection.getBooleanOption(DbOptions.CacheMetadataTableColumns, true));
		case Procedures:
			return connection.getBooleanProperty("cachemetadataprocedures",
					connection.getBooleanOption(DbOptions.CacheMetadataProcedures, true));
		case SpParameters:
			return connection.getBooleanProperty("cachemetadataprocedureparameters",
					connection.getBooleanOption(DbOptions.CacheMetadataProcedureParameters, true));
		}

		// Reached for any MetadataType without a case above, so such a kind is treated as not
		// cached.
		return false;
	}

	// Tests a bit of the value the cache reports
	private static boolean hasFlag(AbstractCatalogReader metaCache, long flag) {
		// Any overlap counts, so a flag with several bits passes when just one of them is set in
		// getRowCount().
		long rowCount = metaCache.getRowCount();
		if ((rowCount & flag) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * Called only after the fast read reported expiry. A fresh read under the CATALOG lock returns
	 * data or null; null lets getCatalogs continue with its own locked reads. A second expiry
	 * refreshes from source here instead.
	 */
	private CatalogInfo[] getCatalogsFallback() throws Exception {

		AbstractCatalogReader metaCache = this.metaCache;
		CatalogInfo[] catalogs = null;
		try {
			synchronized (metaCache.getEntry("CATALOG", null, null, null)) {
				catalogs = metaCache.getCatalogs();
				if (catalogs != null) {
					return catalogs;
				}
			}

			return null;
		} catch (CacheExpiredException ex) {
			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				// The catch is entered only on expiry, so writeObjects below runs every time this
				// branch runs.
				catalogs = this.source.getCatalogs();

				synchronized (metaCache.getEntries("CATALOG", null, null, null)) {
					metaCache.writeObjects(null, null, null, "ROOT", "CATALOG");
					metaCache.setCatalogs(catalogs);
				}

				return catalogs;
			}
		}
	}

	/**
	 * Follows the same pattern as getCatalogsFallback for one catalog: it re-reads under the
	 * SCHEMA entry and refreshes from the source only on a second expiry.
	 */
	private SchemaInfo[] getSchemasFallback(String catalog) throws Exception {

		AbstractCatalogReader metaCache = this.metaCache;
		SchemaInfo[] schemas = null;
		try {
			synchronized (metaCache.getEntry("SCHEMA", catalog, null, null)) {
				schemas = metaCache.getSchemas(catalog);

				if (schemas != null) {
					return schemas;
				}
			}

			return null;
		} catch (CacheExpiredException ex) {
			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				// The source is queried with the exact catalog; the stored entry uses that same
				// key.
				schemas = this.source.getSchemas(catalog);

				synchronized (metaCache.getEntries("SCHEMA", null, null, null)) {
					metaCache.writeObjects(catalog, null, null, "CATALOG", "SCHEMA");
					metaCache.setSchemas(catalog, schemas);
				}

				return schemas;
			}
		}
	}

	/**
	 * The column filter is applied on every cached hit in this method, so getColumns receives rows
	 * already narrowed by name.
	 */
	private ColumnInfo[] getColumnsFallback(String catalog, String schema, String table, String column)
			throws Exception {

		AbstractCatalogReader metaCache = this.metaCache;
		ColumnInfo[] columns = null;
		try {
			synchronized (metaCache.getEntry("COLUMNS", catalog, schema, table)) {
				columns = metaCache.getColumns(catalog, schema, table);
				if (columns != null) {
					if (!StringUtils3.isNullOrEmpty(column)) {
						columns = filterColumnsByName(columns, column);
					}

					return columns;
				}
			}
			return null;
		} catch (CacheExpiredException ex) {

			// The full-metadata option is read only once expiry is confirmed, and it decides both
			// the live query scope and whether the result is stored.
			boolean useFullMetadata = hasFullMetadataOption("Columns");

			String wootCatalog = catalog;
			String wootSchema = schema;
			String wootTableName = table;

			if (useFullMetadata) {
				wootCatalog = null;
				wootSchema = null;
				wootTableName = null;
			}

			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				columns = this.source.getColumns(wootCatalog, wootSchema, wootTableName,
						useFullMetadata ? null : column);

				// A column-filtered fetch without full metadata returns before any store, so that
				// partial list is never cached.
				if ((!useFullMetadata) && (!StringUtils3.isNullOrEmpty(column))) {
					return filterColumnsByName(columns, column);
				}
				synchronized (metaCache.getEntries("TABLE", null, null, null)) {
					// Stored under the widened keys when full metadata is on, so one refresh
					// covers all tables.
					metaCache.writeObjects(wootCatalog, wootSchema, wootTableName, "TABLE", "COLUMNS");
					metaCache.setColumns(wootCatalog, wootSchema, wootTableName, columns);
				}

				// After a full fetch, the requested table's columns are read back from the cache
				// before the column filter is applied.
				if (useFullMetadata) {
					columns = metaCache.getColumns(catalog, schema, table);
				}
				if ((useFullMetadata) && (!StringUtils3.isNullOrEmpty(column))) {
					columns = filterColumnsByName(columns, column);
				}
				return columns;
			}
		}
	}

	/**
	 * Follows the same pattern as getCatalogsFallback for indexes of one table; the keys are never
	 * widened.
	 */
	private IndexInfo[] getIndexesFallback(String catalog, String schema, String table) throws Exception {

		AbstractCatalogReader metaCache = this.metaCache;
		IndexInfo[] indexes = null;
		try {
			synchronized (metaCache.getEntry("INDEXES", catalog, schema, table)) {
				indexes = metaCache.getIndexes(catalog, schema, table);
				if (indexes != null) {
					return indexes;
				}
			}

			return null;
		} catch (CacheExpiredException ex) {
			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				// The source is queried while ROOT is held, so another thread that locks the same
				// ROOT object waits for this refresh.
				indexes = this.source.getIndexes(catalog, schema, table);

				synchronized (metaCache.getEntries("TABLE", null, null, null)) {
					metaCache.writeObjects(catalog, schema, table, "TABLE", "INDEXES");
					metaCache.setIndexes(catalog, schema, table, indexes);
				}

				return indexes;
			}
		}
	}

	/**
	 * Widens the live query in the same way as getTables. Filtering to the caller's full type list
	 * is left to getTables, which filters whatever this returns.
	 */
	private TableInfo[] getTablesFallback(String catalog, String schema, String table, String[] tableTypes)
			throws Exception {
		AbstractCatalogReader metaCache = this.metaCache;
		TableInfo[] tables = null;
		try {
			synchronized (metaCache.getEntry("TABLE", catalog, schema, table)) {
				tables = metaCache.getTables(catalog, schema, table, tableTypes);

				if (tables != null) {
					return tables;
				}
			}

			return null;
		} catch (CacheExpiredException ex) {
			String wootCatalog = catalog;
			String wootSchema = schema;

			// Starts without a name, so the whole schema is fetched unless exact filtering or a
			// pseudo table provider is configured.
			String wootTableName = null;

			boolean supportsExactFilter = DataAccessProvider.optionBuilder.getConfigAsBoolean(
					DbOptions.SupportsMetadataTableExactFilter, false);

			boolean isDynamicTable = DataAccessProvider.optionBuilder.getConfigAsObject(DbOptions.PseudoTableProvider) != null;

			if ((supportsExactFilter) || (isDynamicTable)) {
				wootTableName = table;
			}

			if (shouldSkipTableFilter(tableTypes)) {
				wootCatalog = null;
				wootSchema = null;
				wootTableName = null;
			}

			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				synchronized (metaCache.getEntries("TABLE", null, null, null)) {
					// Here the source call itself sits inside both the ROOT and the TABLE entries
					// locks, not just the store.
					tables = this.source.getTables(wootCatalog, wootSchema, wootTableName, tableTypes);
					metaCache.writeObjects(wootCatalog, wootSchema, wootTableName, "SCHEMA", "TABLE");
					metaCache.setTables(wootCatalog, wootSchema, wootTableName, tableTypes, tables);
				}
			}
			// When the name was left out of the query, the requested table is read back from the
			// just-filled cache under the caller's keys.
			if (table != null && wootTableName == null) {
				tables = metaCache.getTables(catalog, schema, table, tableTypes);
			}

			return tables;
		}
	}

	private SpInfo[] getProceduresFallback(String catalog, String schema, String table) throws Exception {
		AbstractCatalogReader metaCache = this.metaCache;
		SpInfo[] procedures = null;
		try {
			synchronized (metaCache.getEntry("PROCEDURE", catalog, schema, table)) {
				procedures = metaCache.getProcedures(catalog, schema, table);
				if (procedures != null) {
					return procedures;
				}
			}
			return null;
		} catch (CacheExpiredException ex) {
			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				procedures = this.source.getProcedures(catalog, schema, table);

				synchronized (metaCache.getEntries("PROCEDURE", null, null, null)) {
					metaCache.writeObjects(catalog, schema, table, "SCHEMA", "PROCEDURE");
					metaCache.setProcedures(catalog, schema, table, procedures);
				}

				return procedures;
			}
		}
	}

	/**
	 * Returns null on a miss, so getProcedureParameters carries on with its locked reads. On
	 * expiry it fetches from the source and stores the result under the PROCEDURE and PARAMETERS
	 * pairing.
	 */
	private SpParameterInfo[] getProcedureParametersFallback(String catalog, String schema, String table)
			throws Exception {

		AbstractCatalogReader metaCache = this.metaCache;
		SpParameterInfo[] procedureParameters = null;
		try {
			procedureParameters = metaCache.getProcedureParameters(catalog, schema, table);

			if (procedureParameters == null) {
				return null;
			}

			return procedureParameters;
		} catch (CacheExpiredException ex) {
			procedureParameters = this.source.getProcedureParameters(catalog, schema, table);

			metaCache.writeObjects(catalog, schema, table, "PROCEDURE", "PARAMETERS");
			metaCache.setProcedureParameters(catalog, schema, table, procedureParameters);

			return procedureParameters;
		}
	}

	private SpInfo[] getFunctionsFallback(String catalog, String schema, String table) throws Exception {
		AbstractCatalogReader metaCache = this.metaCache;
		SpInfo[] functions = null;
		try {
			synchronized (metaCache.getEntry("FUNCTION", catalog, schema, table)) {
				functions = metaCache.getFunctions(catalog, schema, table);
				if (functions != null) {
					return functions;
				}
			}
			return null;
		} catch (CacheExpiredException ex) {
			synchronized (metaCache.getEntry("ROOT", null, null, null)) {
				functions = this.source.getFunctions(catalog, schema, table);

				synchronized (metaCache.getEntries("FUNCTION", null, null, null)) {
					metaCache.writeObjects(catalog, schema, table, "SCHEMA", "FUNCTION");
					metaCache.setFunctions(catalog, schema, table, functions);
				}

				return functions;
			}
		}
	}

	/**
	 * Mirrors getProcedureParametersFallback for function parameters, storing under the FUNCTION
	 * and FUNC_PARAMETERS pairing.
	 */
	private SpParameterInfo[] getFunctionParametersFallback(String catalog, String schema, String table)
			throws Exception {
		AbstractCatalogReader metaCache = this.metaCache;
		SpParameterInfo[] functionParameters = null;
		try {
			functionParameters = metaCache.getFunctionParameters(catalog, schema, table);
			if (functionParameters == null) {
				return null;
			}
			return functionParameters;
		} catch (CacheExpiredException ex) {
			functionParameters = this.source.getFunctionParameters(catalog, schema, table);

			metaCache.writeObjects(catalog, schema, table, "FUNCTION", "FUNC_PARAMETERS");
			metaCache.setFunctionParameters(catalog, schema, table, functionParameters);

			return functionParameters;
		}
	}

	/**
	 * Keeps rows whose type is in the caller's full list, added in array order. Example:
	 * tableTypes {"TABLE","VIEW"} over rows typed TABLE, SYSTEM TABLE and VIEW keeps the first and
	 * the third.
	 */
	private TableInfo[] filterTablesByType(TableInfo[] tables, String[] useTableTypes) {

		TableInfoList tableList = new TableInfoList();

		for (int i = 0; i < tables.length; i++) {
			TableInfo table = tables[i];
			if (StringUtils3.contains(useTableTypes, table.getTableType())) {
				tableList.add(table);
			}
		}

		return tableList.toArray();
	}

	/**
	 * Keeps, in array order, the columns whose name matches the requested one according to
	 * StringUtils3.matches. Callers invoke it only when the column argument is not null or empty.
	 */
	private ColumnInfo[] filterColumnsByName(ColumnInfo[] columns, String column) {
		CachedColumns columnList = new CachedColumns();
		for (int j = 0; j < columns.length; j++) {
			ColumnInfo columnInfo = columns[j];
			if (StringUtils3.matches(column, columnInfo.getColumnName())) {
				columnList.add(columnInfo);
			}
		}
		return columnList.toArray();
	}

	// True when the full metadata option covers every requested table type
	private boolean shouldSkipTableFilter(String[] tableTypes) {
		boolean useFullTableMetadata = hasFullMetadataOption("Tables");
		boolean useFullViewMetadata = hasFullMetadataOption("Views");

		// When both Tables and Views are covered, the answer is true whatever types were
		// requested.
		if ((useFullTableMetadata) && (useFullViewMetadata)) {
			return true;
		}
		// With only Tables covered, every requested type must classify as T, and a null list
		// counts as covered. Example with no extension: {"TABLE"} gives true; {"TABLE","VIEW"}
		// stops at VIEW and gives false. An empty array also gives true.
		if (useFullTableMetadata) {
			if (tableTypes == null) {
				return true;
			}

			for (int j = 0; j < tableTypes.length; j++) {
				if (!StringUtils3.matches("T", tableTypeOf(tableTypes[j]))) {
					return false;
				}
			}

			return true;
		}

		// This mirrors the Tables case for views: every requested type must classify as V.
		// Example: {"VIEW"} with no extension gives true, while any TABLE entry gives false.
		if (useFullViewMetadata) {
			if (tableTypes == null) {
				return true;
			}

			for (int j = 0; j < tableTypes.length; j++) {
				if (!StringUtils3.matches("V", tableTypeOf(tableTypes[j]))) {
					return false;
				}
			}

			return true;
		}

		return false;
	}
}
