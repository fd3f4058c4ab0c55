package JalraTor;

/**
 * The listener that a storage client is created with. The buckets, objects and folders that the
 * client lists go to the target, its warnings and log lines go to the owning connection's trace,
 * and a listing or transfer is cancelled as soon as isReady says the listener's owner is gone.
 */
abstract class BaseListener
{
	protected final ConnectionContext4 context;
	protected ListingTarget target;

	public BaseListener(ConnectionContext4 context)
	{
		this.context = context;
	}

	public void setTarget(ListingTarget target)
	{
		this.target = target;
	}

	/**
	 * Whether the owner still wants the client's events; with no owner to ask, it does.
	 */
	protected boolean isReady()
	{
		return true;
	}

	protected void trace(String line)
	{
		if (context != null) {
			TextBuffer buffer = new TextBuffer();
			buffer.setText(line);
			context.onTrace(buffer);
		}
	}

	private void cancelUnlessReady(boolean[] cancel)
	{
		if (cancel != null && cancel.length > 0 && !isReady())
			cancel[0] = true;
	}

	private void addItem(String name, boolean folder, long size, String modified, String detail)
	{
		if (target != null && isReady())
			target.addItem(name, folder, size, modified, detail);
	}

	public void onNotification(String bucketName, String creationDate, String ownerId, String ownerName)
	{
		addItem(bucketName, true, 0L, creationDate, "");
	}

	/**
	 * A delete marker stands for an object that is gone, so it lists nothing. A name that ends
	 * in a slash is a folder.
	 */
	public void onRecord(String bucketName, String objectName, String eTag, long size, String lastModified,
			String ownerDisplayName, String ownerId, String uploadId, String versionId, boolean deleteMarker,
			boolean latest)
	{
		if (!deleteMarker)
			addItem(objectName, objectName.endsWith("/"), size, lastModified, eTag);
	}

	public void onStatus(String bucketName, String prefix)
	{
		addItem(prefix, true, 0L, "", "");
	}

	public void onLog(int partNumber, String objectName, String lastModified, long size, String eTag,
			String ownerId, String ownerName)
	{
		trace("Part " + partNumber + " of " + objectName + ": " + size + " bytes, ETag " + eTag);
	}

	public void onStatus(int partNumber, String objectName, String lastModified, long size, String eTag,
			String ownerId, String ownerName)
	{
		onLog(partNumber, objectName, lastModified, size, eTag, ownerId, ownerName);
	}

	public void onWarning(String code, String message)
	{
		trace("Warning " + code + ": " + message);
	}

	public void onProgress(int done, int total, boolean[] cancel)
	{
		cancelUnlessReady(cancel);
	}

	public void onFlags(int done, int total, boolean[] cancel)
	{
		cancelUnlessReady(cancel);
	}
	public void writeColumnFlags(int done, int total, boolean[] cancel)
	{
		cancelUnlessReady(cancel);
	}

	public void writeBitmap(int done, int total, boolean[] cancel)
	{
		cancelUnlessReady(cancel);
	}

	public void onOption(int done, int total, boolean[] cancel)
	{
		cancelUnlessReady(cancel);
	}

	// The HTTP events of the client's transport

	public void writeStringPair(int logLevel, String message, String logType)
	{
		trace(message);
	}

	public void writeString(int code, String description)
	{
		trace("Error " + code + ": " + description);
	}

	public void reportWarning(String message)
	{
		trace(message);
	}

	/**
	 * The start and end of a transfer, the headers, the bytes moved and the server's certificate
	 * say nothing about the entries listed, and the certificate is left to the client to check.
	 */
	public void writeByte(int direction)
	{
	}

	public void writeInt(int direction)
	{
	}

	public void writeNamedString(String field, String value)
	{
	}

	public void writeLongs(int direction, long bytesTransferred, long total, int percentDone)
	{
	}

	public void writeBinary(int direction, long bytesTransferred, int percentDone, byte[] text)
	{
	}

	public void transferBytes(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
	{
	}
}
