package JalraTor;

import java.util.Vector;

/**
 * The object store client for IBM Cloud Object Storage (service provider 7). The parts that a
 * listing finds go to the listener when it is a ResultListener2, as the buckets and objects do.
 */
public class StorageClient extends ObjectStoreClient<BucketInfo, ObjectInfo, PartInfo>
{
	private Vector buckets;
	private Vector objects;
	private Vector parts;
	private ResultListener2 listener = null;

	public StorageClient(Object listener, Object credentials)
	{
		super(listener, credentials, 7);

		if (listener instanceof ResultListener2)
			this.listener = (ResultListener2)listener;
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

	@Override
	protected Vector bucketList()
	{
		if (buckets == null)
			buckets = new Vector();

		return buckets;
	}

	@Override
	protected Vector objectList()
	{
		if (objects == null)
			objects = new Vector();

		return objects;
	}

	@Override
	protected Vector partList()
	{
		if (parts == null)
			parts = new Vector();

		return parts;
	}

	@Override
	public void onLog(int partNumber, String objectName, String lastModified, long size, String eTag, String ownerId, String ownerName)
	{
		if (listener != null)
			listener.onLog(partNumber, objectName, lastModified, size, eTag, ownerId, ownerName);
	}
}
