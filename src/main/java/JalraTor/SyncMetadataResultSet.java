/*
 * Wraps a cached source result set and shows its columns with the sync columns rewritten.
 * getMetadata builds the column list on its first call and caches it, with sourceIndexes mapping
 * each shown column to a source column, so it must run before getValue. With includeOperationFlag
 * one version column is appended; else includeActiveFlag appends an end and a version column; with
 * neither only an end column is added. The end column has no source and always reads null. Row
 * movement, close, row counts and page watchers go straight to the source.
 */
package JalraTor;

import java.sql.Types;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;

/**
 * The <code>SyncMetadataResultSet</code> wraps a result set from the
 * underlying connector and exposes the sync metadata columns
 * (active, start, end, operation and version).
 */
class SyncMetadataResultSet implements IResultSet
{
	private CachedResultSet source;
	private MetaInfo[] metaInfos;
	/**
	 * Maps each shown column index to a source column index; the end column's slot holds -1 and is
	 * never read.
	 */
	private int[] sourceIndexes;
	
	private boolean includeActiveFlag = false;
	private boolean includeOperationFlag = false;
	/**
	 * Positions of the sync columns in the shown list; each stays -1 when its layout or the source
	 * lacks it, and an endIndex of -1 matches no valid column.
	 */
	int activeIndex = -1;
	int startIndex = -1;
	int endIndex = -1;
	int operationIndex = -1;
	int versionIndex = -1;
	
	/**
	 * Constructs a new instance with the given result set as source.
	 * @param source The original result set to wrap.
	 */
	public SyncMetadataResultSet(CachedResultSet source, boolean includeActiveFlag, boolean includeOperationFlag) throws Exception
	{
		this.includeActiveFlag = includeActiveFlag;
		this.includeOperationFlag = includeOperationFlag;
		this.source = source;
	}

	@Override
	public boolean previous() throws Exception 
	{
		return this.source.previous();
	}

	@Override
	public boolean next() throws Exception
	{
		return this.source.next();
	}

	@Override
	public boolean absolute(int rowIdx) throws Exception
	{
		return this.source.absolute(rowIdx);
	}

	@Override
	public void close() throws Exception
	{
		if (this.source != null)
		{
			this.source.close();
		}
	}

	@Override
	public ColumnInfo[] getMetadata() throws Exception
	{
		// Built once and cached.
		if (this.metaInfos == null)
		{
			ColumnInfo[] currentMetaInfo = source.getMetadata();
			// Catalog, schema, table and alias come from the first source column and go on every
			// rewritten column, so the source needs at least one column.
			String catalog = currentMetaInfo[0].getCatalogName();
			String schema = currentMetaInfo[0].getSchemaName();
			String table = currentMetaInfo[0].getTableName();
			String tableAlias = currentMetaInfo[0].getTableAlias();
			
			// Check to see whether the active/operation column needs to be added. 
			int metaInfoCnt = 0, sourceIndexCnt = 0;
			// Operation wins over active when both flags are set. Operation adds 1 column
			// (version), active adds 2 (end, version), neither adds 1 (end).
			if (includeOperationFlag)
			{
				metaInfoCnt = currentMetaInfo.length + 1;
				sourceIndexCnt = currentMetaInfo.length + 1;
			}
			else if (includeActiveFlag)
			{
				metaInfoCnt = currentMetaInfo.length + 2;
				sourceIndexCnt = currentMetaInfo.length + 2;
			}
			else
			{
				metaInfoCnt = currentMetaInfo.length + 1;
				sourceIndexCnt = currentMetaInfo.length + 1;
			}
		
			this.metaInfos = new MetaInfo[metaInfoCnt];
			this.sourceIndexes = new int[sourceIndexCnt];

			if (includeOperationFlag)
			{
				// Version goes after all source columns: 5 source columns put it at 5.
				this.versionIndex = (metaInfoCnt - 1);

				// Determine original start/operation index
				for(int i = 0; i < currentMetaInfo.length; i++)
				{
					// This copy with location names serves only the name tests; the inner loop
					// replaces it with the plain toMetaInfo of the matching source column.
					this.metaInfos[i] = this.toMetaInfoWithNames(currentMetaInfo[i], catalog, schema, table, tableAlias);

					if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_start"))
					{
						this.startIndex = i;
					}
					else if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_operation"))
					{
						this.operationIndex = i;
					}
					else if((StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), LogMinerCdcBase.SCN_COLUMN)) || StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_checkcolumn"))
					{
						// Records which source column supplies the version value; if no column
						// matches LogMinerCdcBase.SCN_COLUMN or _cdatasync_checkcolumn, the slot
						// keeps its default 0 and source column 0 is read.
						this.sourceIndexes[versionIndex] = i;
					}

					// Case-insensitive name search that stops at the first match, so with
					// duplicate names a later column maps to the first one's source index.
					for(int j = 0; j < currentMetaInfo.length; j++)
					{
						if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), currentMetaInfo[j].getColumnName()))
						{
							this.sourceIndexes[i] = j;
							this.metaInfos[i] = this.toMetaInfo(currentMetaInfo[j]);
							break;
						}
					}
				}

				// Needs both _cdatasync_start and _cdatasync_operation in the source; a missing
				// one leaves its index -1 and this array write throws.
				this.metaInfos[this.startIndex] = new MetaInfo(this.startIndex, catalog, schema, table, tableAlias, "_cdatasync_start", "_cdatasync_start",
										 Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
				
				this.metaInfos[this.operationIndex] = new MetaInfo(this.operationIndex, catalog, schema, table, tableAlias, "_cdatasync_operation", "_cdatasync_operation",
                    Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);

				// The version column is always the last column.
				this.metaInfos[versionIndex] = new MetaInfo(this.sourceIndexes[this.versionIndex], catalog, schema, table, tableAlias, "_cdatasync_version", "_cdatasync_version",
													Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);			
			}			
			else if (includeActiveFlag)
			{
				// End sits right after the source columns and version after it: with 4 source
				// columns, end is 4 and version 5.
				this.endIndex = currentMetaInfo.length;
				this.versionIndex = currentMetaInfo.length + 1;
				
				// Determine original active/start/end index
				for(int i = 0; i < currentMetaInfo.length; i++)
				{
					this.metaInfos[i] = this.toMetaInfoWithNames(currentMetaInfo[i], catalog, schema, table, tableAlias);

					if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_start"))
					{
						this.startIndex = i;
					}
					else if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_active"))
					{
						this.activeIndex = i;
					}
					else if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_operation"))
					{
						this.operationIndex = i;
					}
					else if((StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), LogMinerCdcBase.SCN_COLUMN)) || StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_checkcolumn"))
					{
						this.sourceIndexes[versionIndex] = i;
					}

					for(int j = 0; j < currentMetaInfo.length; j++)
					{
						if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), currentMetaInfo[j].getColumnName()))
						{
							this.sourceIndexes[i] = j;
							this.metaInfos[i] = this.toMetaInfo(currentMetaInfo[j]);
							break;
						}
					}
				}
				
				// -1 marks the end column as having no source; getValue returns null for it before
				// this slot is used.
				this.sourceIndexes[endIndex] = -1;

				// Active, start and operation must all exist in the source in this layout, or a -1
				// index makes these writes throw.
				this.metaInfos[this.activeIndex] = new MetaInfo(this.activeIndex, catalog, schema, table, tableAlias, "_cdatasync_active", "_cdatasync_active",
										 Types.BOOLEAN, 0, 5, 0, 0, false, false, false, true, false, false, false, null, null, null);

				this.metaInfos[this.startIndex] = new MetaInfo(this.startIndex, catalog, schema, table, tableAlias, "_cdatasync_start", "_cdatasync_start",
								 Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);

				this.metaInfos[this.endIndex] = new MetaInfo(this.endIndex, catalog, schema, table, tableAlias, "_cdatasync_end", "_cdatasync_end",
								 Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);

				this.metaInfos[this.operationIndex] = new MetaInfo(this.operationIndex, catalog, schema, table, tableAlias, "_cdatasync_operation", "_cdatasync_operation",
                    Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);

				// The version column is always the last column.
				this.metaInfos[versionIndex] = new MetaInfo(this.sourceIndexes[this.versionIndex], catalog, schema, table, tableAlias, "_cdatasync_version", "_cdatasync_version",
													Types.VARCHAR, 0, 100, 0, 0, false, false, false, true, false, false, false, null, null, null);			
			}
			else
			{
				// Determine original active/start/end index
				for(int i = 0; i < currentMetaInfo.length; i++)
				{
					this.metaInfos[i] = this.toMetaInfoWithNames(currentMetaInfo[i], catalog, schema, table, tableAlias);
	
					if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_start"))
					{
						this.startIndex = i;
					}
					else if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), "_cdatasync_active"))
					{
						this.activeIndex = i;
					}
					for(int j = 0; j < currentMetaInfo.length; j++)
					{
						if(StringUtils3.equalsIgnoreCase(this.metaInfos[i].getColumnName(), currentMetaInfo[j].getColumnName()))
						{
							this.sourceIndexes[i] = j;
							this.metaInfos[i] = this.toMetaInfo(currentMetaInfo[j]);
							break;
						}
					}
				}
				
				// Source [id, _cdatasync_start, _cdatasync_active, name] gives five columns,
				// endIndex 4 and sourceIndexes [0, 1, 2, 3, -1]; getValue(4) is null and
				// getValue(2) reads source column 2.
				this.endIndex = currentMetaInfo.length;
				this.sourceIndexes[endIndex] = -1;
	
				// Needs _cdatasync_active and _cdatasync_start in the source; this layout adds no
				// version or operation column.
				this.metaInfos[this.activeIndex] = new MetaInfo(this.activeIndex, catalog, schema, table, tableAlias, "_cdatasync_active", "_cdatasync_active",
										 Types.BOOLEAN, 0, 5, 0, 0, false, false, false, true, false, false, false, null, null, null);
	
				this.metaInfos[this.startIndex] = new MetaInfo(this.startIndex, catalog, schema, table, tableAlias, "_cdatasync_start", "_cdatasync_start",
								 Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
	
				this.metaInfos[this.endIndex] = new MetaInfo(this.endIndex, catalog, schema, table, tableAlias, "_cdatasync_end", "_cdatasync_end",
								 Types.TIMESTAMP, 0, 2, 0, 0, false, false, false, true, false, false, false, null, null, null);
			}		
		}

		return this.metaInfos;
	}

	@Override
	public Object getValue(int colIdx) throws Exception
	{
		// The column index goes through sourceIndexes, and endIndex returns null with no source
		// read.
		return colIdx == this.endIndex ? null : this.source.getValue(this.sourceIndexes[colIdx]);
	}

	@Override
	public Object getValue(int colIdx, int sqlType) throws Exception
	{
		// Same mapping as getValue(int), with sqlType passed through to the source.
		return colIdx == this.endIndex ? null : this.source.getValue(this.sourceIndexes[colIdx], sqlType);
	}

	@Override
	public int getColumnCount()
	{
		// 0 until getMetadata has built the columns.
		if (this.metaInfos != null)
		{
			return this.metaInfos.length;
		}
		
		return 0;
	}

	@Override
	public int getRowsAffected() throws Exception
	{
		return this.source.getRowsAffected();
	}

	@Override
	public void addNextPageWatcher(INextPageWatcher watcher)
	{
		this.source.addNextPageWatcher(watcher);
	}
	
	/**
	 * Plain source conversion; toMetaInfoWithNames below also sets the given catalog, schema,
	 * table and alias.
	 */
	private MetaInfo toMetaInfo(ColumnInfo columnInfo)
	{
		return this.source.toMetaInfo(columnInfo);
	}
	
	private MetaInfo toMetaInfoWithNames(ColumnInfo columnInfo, String catalog, String schema, String table, String alias)
	{
		return this.source.toMetaInfoWithLocation(columnInfo, catalog, schema, table, alias);
	}
}
