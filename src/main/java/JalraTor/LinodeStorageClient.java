/*
 * Specialises the generic object-store client for Linode by supplying concrete bucket, object and
 * part holders and the lists the base class fills. Configuration passes through processConfig,
 * which refuses some names before delegating. Progress and log callbacks go to the values object
 * only if it was a ReadableSource at construction.
 */
package JalraTor;

import java.util.Vector;

/**
 * Linode client that refuses a fixed set of property names and forwards flag and status callbacks
 * to the values object when it is a ReadableSource.
 */
public class LinodeStorageClient extends ObjectStoreClient<BucketInfo, ObjectInfo, PartInfo>
{
	public LinodeStorageClient(Object valuesObj, Object requirements)
	{
		super(valuesObj, requirements, 9);

		// Any other values object leaves listener null, so onProgress and onLog do nothing.
		if (valuesObj instanceof ReadableSource)
			listener = (ReadableSource)valuesObj;
	}

	@Override
	protected BucketInfo newBucket()
	{
		return new BucketInfo();
	}

	@Override
	protected ObjectInfo newObject()
	{
		return new ObjectInfo();
	}

	@Override
	protected PartInfo newPart()
	{
		return new PartInfo();
	}

	/**
	 * Hands back the same vector on every call, so anything the base class adds to it persists for
	 * this client's lifetime.
	 */
	@Override
	protected Vector bucketList()
	{
		if (pendingRows == null)
			pendingRows = new Vector();

		return pendingRows;
	}

	@Override
	protected Vector objectList()
	{
		if (pendingHeaders == null)
			pendingHeaders = new Vector();

		return pendingHeaders;
	}

	@Override
	protected Vector partList()
	{
		if (pendingNames == null)
			pendingNames = new Vector();

		return pendingNames;
	}

	@Override
	protected String processConfig(PropertyReader props) throws ProtocolException
	{
		String val = null;

		// Any name not in this group, including ones the superclass may not know, falls through to
		// super.processConfig.
		if (props.isNamed("EnableTransferAcceleration") ||
			   props.isNamed("UseTransferAcceleration") ||
			   props.isNamed("ProductToken") ||
			   props.isNamed("UserToken") ||
			   props.isNamed("UseServerSideEncryption"))
		{
			throw new ProtocolException(202, "Unknown config property name \"" + props.getName() + "\".");
		}
		else
		{
			val = super.processConfig(props);
		}

		return val;
	}

	@Override
	public void onProgress(int index, int len, boolean[] flags)
	{
		if (listener != null)
			listener.onFlags(index, len, flags);
	}

	@Override
	public void onLog(int status, String response, String headers, long received, String body, String encoding, String after)
	{
		if (listener != null)
			listener.onStatus(status, response, headers, received, body, encoding, after);
	}

	private Vector pendingRows = new Vector();
	private Vector pendingHeaders = new Vector();
	private Vector pendingNames = new Vector();
	private ReadableSource listener = null;
}
