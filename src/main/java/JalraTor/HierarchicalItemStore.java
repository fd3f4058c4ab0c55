package JalraTor;

/**
 * Maps folder paths to bucket names through two parallel lists; the same index in each list is one
 * mapping.
 */
class HierarchicalItemStore extends BucketClient
{
	/**
	 * This buffer is reused, so each normalizePath result is only valid until the next call, and
	 * the class is not thread-safe.
	 */
	private TextBuffer pathBuffer;
	private DateFormatter cursor;
	private TextBuffer nameBuffer;

	private StringList bucketNames;
	private StringList bucketIndex;

	public boolean bulkMode;

	public HierarchicalItemStore(Object front, Object back)
	{
		super(front, back);

		pathBuffer = new TextBuffer();
		cursor = new DateFormatter();
		nameBuffer = new TextBuffer();

		bucketNames = new StringList();
		bucketIndex = new StringList();

		bulkMode = false;
	}

	public String formatDate(long timestamp)
	{
		nameBuffer.clear();
		// Zero means no time and yields empty text.
		if (timestamp == 0) return nameBuffer.getText();

		try
		{
			cursor.setTime(timestamp);
			// Writes the UTC timestamp as text; if formatting fails, the raw number is written
			// instead.
			cursor.format(nameBuffer, "yyyy-MM-ddTHH:mm:ss.xxx'Z'"); // Z === UTC
		}
		catch (Exception e)
		{
			nameBuffer.setText(timestamp);
		}

		return nameBuffer.getText();
	}

	private String normalizePath(String uri)
	{

		// always work with relative paths
		pathBuffer.setText(uri);

		// strip leading/trailing slashes
		if (pathBuffer.startsWith("/")) pathBuffer.removeFirst(1);
		// Only one leading and one trailing slash is removed; for example "//a/" becomes "/a".
		if (pathBuffer.endsWith("/")) pathBuffer.cut(0, pathBuffer.length() - 1);

		return pathBuffer.getText();
	}

	private void registerPath(String path, String bucketPath)
	{

		// ignore null paths or root
		if (countSegments(path) == 0 || compareNames("/", path) == 0) return;

		// normalize path
		path = normalizePath(path);

		// add new entry if missing
		int insertionPoint = bucketIndex.indexOf(path);
		// The first registration wins; a later bucket for the same path is ignored.
		if (insertionPoint < 0)
		{
			bucketIndex.add(path);
			bucketNames.add(bucketPath);
		}
	}

	private void removeBucket(String path)
	{
		// The lookup is by bucket name, not path, and both lists lose the same index to stay
		// aligned.
		int removalPoint = bucketNames.indexOf(path);
		if (removalPoint > -1)
		{
			bucketIndex.removeAt(removalPoint);
			bucketNames.removeAt(removalPoint);
		}
	}

	private boolean lookupBucket(String path, TextBuffer bucketName)
	{

		// ignore null paths or root
		if (countSegments(path) == 0 || compareNames("/", path) == 0) return false;

		// normalize path
		path = normalizePath(path);

		// look up registered entry
		int indexAt = bucketIndex.indexOf(path);
		if (indexAt > -1)
		{
			// get bucket name
			bucketName.setText(bucketNames.getItem(indexAt));

			return true;
		}

		return false;
	}

	private void resolveBucket(String path, TextBuffer bucketName)
	{

		// normalize path
		TextBuffer pathToResolve = new TextBuffer();
		pathToResolve.setText(normalizePath(path));

		if (!lookupBucket(pathToResolve.getText(), bucketName))
		{

			// split path and name
			String bucketPath;

			TextBuffer currentPath = new TextBuffer();
			TextBuffer objectName = new TextBuffer();

			// The bucket is looked up by the parent directory; the last segment is treated as the
			// object name.
			PathParser.split(pathToResolve.getText(), currentPath, objectName, true);
			bucketPath = currentPath.getText();

			// get bucket
			boolean bucketFound = false;

			// Reset collections
			clearAll();

			for (int i = 0; i < getBuckets().size(); i++)
			{
				TripleBuffer bucket = (TripleBuffer)getBuckets().get(i);

				//register bucket paths
				registerPath(bucket.getTertiary(), bucket.getPrimary());

				//validate bucket by path
				if (currentPath.contains(bucket.getTertiary()))
				{
					bucketName.setText(bucket.getPrimary());
					bucketFound = true;
					break;
				}
			}

			if (!bucketFound)
			{
				bucketName.clear();
				
				TextBuffer message = new TextBuffer();
				message.setText("Bucket not found: ");
				message.append(bucketPath);

				// Code 604 reports a path that matches no bucket.
				throw new ProtocolException(604, message.getText());
			}
		}
	}

	public void createItem(String path)
	{

		// normalize path
		path = normalizePath(path);

		// split path and name
		TextBuffer parentKey = new TextBuffer();
		TextBuffer objectName = new TextBuffer();

		PathParser.split(path, parentKey, objectName, true);

		// resolve bucket
		resolveBucket(parentKey.getText(), parentKey);

		// add item by path
		addEntry(parentKey.getText(), objectName.getText());
	}

	public void deleteItem(String path)
	{

		// normalize path
		path = normalizePath(path);

		// split path and name
		TextBuffer parentKey = new TextBuffer();
		TextBuffer objectName = new TextBuffer();

		PathParser.split(path, parentKey, objectName, true);

		// remove item by path
		removeEntry(parentKey.getText(), objectName.getText());
	}

	public void removeRecursive(String key, boolean allVersions)
	{

		// normalize test key
		TextBuffer sourcePath = new TextBuffer();
		TextBuffer subFolder = new TextBuffer();

		PathParser.split(normalizePath(key), sourcePath, subFolder, true);

		// resolve bucket
		if (sourcePath.length() == 0)
		{
			// remove all
			clearAll();

			return;
		}

		try
		{
			bulkMode = true;
			resolveBucket(sourcePath.getText(), sourcePath);
		}
		finally
		{
			bulkMode = false;
		}

		// set delimiter by all versions flag
		if (!allVersions) setDelimiter("/");

		// see if we have anything left in bucket
		if (subFolder.length() > 0)
		{
			// ensure valid sub folder key
			if (!subFolder.endsWith("/")) subFolder.append("/");

			// set test key
			setPrefix(subFolder.getText());
		}

		// remove items until nothing is left
		try
		{

			int itemCount = 0;
			// Repeats until nothing is left to remove, because a single call may remove only part
			// of it.
			do
			{
				itemCount = 0;

				removeItem(sourcePath.getText());
				itemCount = countSegments(getPathRemainder());

			}
			while (itemCount > 0);

		}
		finally
		{
			// reset delimiter
			setDelimiter("");
			setPrefix("");
			setSuffix("");
		}
	}

	public void renameItem(String destinationKey)
	{

		// normalize destination key
		TextBuffer targetPath = new TextBuffer();
		TextBuffer objectName = new TextBuffer();

		PathParser.split(normalizePath(destinationKey), targetPath, objectName, true);

		// no object name: register a new bucket
		if (objectName.length() == 0)
		{

			// create new bucket
			String bucketKey = buildKey(targetPath.getText(), "");

			// register new bucket
			registerPath(targetPath.getText(), bucketKey);

			return;
		}
		else
		{

			// A trailing slash marks the item as a folder.
			if (!objectName.endsWith("/")) objectName.append("/");

			// resolve bucket
			resolveBucket(targetPath.getText(), targetPath);

			// create the actual folder
			addItem(targetPath.getText(), objectName.getText());

		}
	}

	public void clearFolder(String destinationKey)
	{

		// normalize destination key
		TextBuffer containerKey = new TextBuffer();
		TextBuffer objectName = new TextBuffer();

		PathParser.split(normalizePath(destinationKey), containerKey, objectName, true);

		// resolve bucket
		resolveBucket(containerKey.getText(), containerKey);

		// no object name: clear the whole bucket
		if (objectName.length() == 0)
		{
			int itemCount = 0;
			do
			{
				itemCount = 0;

				removeChildren(containerKey.getText());
				itemCount = countSegments(getKeyRemainder());

			}
			while (itemCount > 0);

			String stackName = null;
			// Items are walked from last to first.
			for (int i = getItems().size() - 1; i >= 0; i--)
			{
				ListingItem item = (ListingItem)getItems().get(i);

				if (compareNames("start", item.getKind()) == 0)
				{
					startItem(item.getPath());
				}
				else
				{
					stopItem(item.getPath());
				}
			}

			// remove the parent folder
			removeFolder(containerKey.getText());

			// clean bucket name mapping
			removeBucket(containerKey.getText());

			return;
		}

		// create the actual folder
		if (!objectName.endsWith("/")) objectName.append("/");

		addEntry(containerKey.getText(), objectName.getText());
	}

	public void copyItem(String destinationKey, boolean allowOverwrite)
	{

		// normalize destination key
		TextBuffer containerKey = new TextBuffer();
		TextBuffer objectName = new TextBuffer();

		PathParser.split(normalizePath(destinationKey), containerKey, objectName, true);

		// validate overwrite, otherwise duplicate items are not allowed
		if (!allowOverwrite && containsItem(containerKey.getText(), objectName.getText()))
		{
			throw new ProtocolException(608, "Item with the same name already exists.");
		}

		// resolve bucket
		resolveBucket(containerKey.getText(), containerKey);

		// create the item
		addItem(containerKey.getText(), objectName.getText());

	}

	public void relocateItem(String sourceKey, String destinationKey)
	{

		// normalize source and destination key
		TextBuffer targetPath = new TextBuffer();
		TextBuffer targetName = new TextBuffer();
		TextBuffer sourcePath = new TextBuffer();
		TextBuffer sourceName = new TextBuffer();

		PathParser.split(normalizePath(sourceKey), sourcePath, sourceName, true);
		// The destination is not normalized, unlike the source, so its leading slash is kept.
		PathParser.split(destinationKey, targetPath, targetName, true);

		// destination bucket
		resolveBucket(targetPath.getText(), targetPath);

		// source bucket
		resolveBucket(sourcePath.getText(), sourcePath);

		// remove item
		int itemCount = 0;
		do
		{
			itemCount = 0;

			removeItem(sourcePath.getText());
			itemCount = countSegments(getKeyRemainder());
		}
		while (itemCount > 0);

		String newItemName = null;

		// The search walks from last to first and takes the first match; if none matches,
		// sourceName keeps the bare name.
		for (int i = getItems().size() - 1; i >= 0; i--)
		{
			ListingItem item = (ListingItem)getItems().get(i);

			// make sure we are selecting the matching item
			if (compareNames(sourceName.getText(), item.getName()) == 0)
			{
				sourceName.setText(item.getPath());

				break;
			}
			else
			{
				continue;
			}
		}

		// move to the target
		moveItem(sourceName.getText(), targetPath.getText(), targetName.getText());
	}
}
