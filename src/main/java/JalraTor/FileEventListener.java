/*
 * A listener whose only active callback, writeColumnFull, passes each reported item to target
 * together with a normalized file name read from the drive session. The other ColumnWriter
 * callbacks do nothing. isReady stays false until setSession supplies a session that is not
 * closed.
 */
package JalraTor;

class FileEventListener 
	extends BaseListener 
	implements ColumnWriter 
{
	/** The drive session. */
	private PathCachingDriveClient session;

	public FileEventListener(ConnectionContext4 context)
	{
		super(context);
	}

	public void setSession(PathCachingDriveClient session)
	{
		this.session = session;
	}

	@Override
	protected boolean isReady() {
		return this.session != null && !this.session.isClosed();
	}

	@Override
	public void writeColumnDef(String catalog, String schema, boolean accessable, String table,
			int tableOption) 
	{
		// nothing	
	}

	@Override
	public void writeColumnKeys(String catalog, int autokey, int keyType, String schema,
			String keyName, boolean key)
	{
		// nothing
	}

	@Override
	public void writeColumnFull(String tableKey, String tableName, String location, String id,
			int tableType, String parentLocation, String mimeType, String fileID,
			long fileAttributes, boolean readOnly) 
	{
		// With a target set, session must be non-null here or this throws.
		if (target == null || this.session.ignoreMissing) {
			return;
		}

		// Reads the NormalizedFileName entry for the session's last resource; with 3 resources, it
		// reads NormalizedFileName[2].
		String oNameKey = session.evaluateProperty(new PropertyReader(
				"NormalizedFileName[" + (session.getResources().size() - 1) + "]"));

		// tableType 1 is passed as true and every other type as false.
		target.addItem(tableName, tableType == 1, fileAttributes, fileID, oNameKey);
	}

	@Override
	public void writeColumnRange(String catalog, String schema, String table, boolean isTable,
			int peers, int propagation) 
	{
		// nothing
		
	}
}
