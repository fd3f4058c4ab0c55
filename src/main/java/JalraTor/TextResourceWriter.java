package JalraTor;

/**
 * A resource writer for plain text.
 */
class TextResourceWriter extends BaseResourceWriter
{
	// Pointer to the connection's context.
	private ConnectionContext4 owner;

	// Initializes the resource writer.
	public TextResourceWriter(Object writerObject, Object cacheObject, ConnectionContext4 writerOwner)
	{
		// Initialize the parent class.
		super(writerObject, cacheObject);

		// Initialize the member variables.
		owner = writerOwner;
	}

	// Executed when the buffer is written to the cache.
	@Override
	protected void onWrite(TextBuffer changeBuffer)
	{
		// Check if we have an owner connection.
		if(owner != null)
		{
			// Pass the buffer on to the owner.
			owner.onBuffer(changeBuffer);
		}
	}

	// Writes a text file into memory.
	public void writeText(String writeValue)
	{
		// Write value directly to the cache.
		writeRaw(writeValue);
	}

	// Writes settings to both cache and in-memory object.
	public void writeAndStore(String writeValue)
	{
		// Settings are replaced with the single parsed set before commit, so a parse failure
		// leaves the list unchanged and skips the commit.
		try
		{
			// Create a new set of properties.
			MetadataSettings newSettings = new MetadataSettings();

			// Parse settings into the object.
			parseSettings(writeValue, newSettings);

			// Clear all properties.
			settingsList().clear();

			// Add a single set of properties again.
			settingsList().add(newSettings);
		}
		catch(Throwable ex)
		{
			// Rethrow the exception.
			throw ex;
		}

		// Writes settings to both cache and in-memory object.
		commit(writeValue);
	}

	// Writes settings to the in-memory object, and returns a flag.
	public boolean tryWriteText(String writeValue)
	{
		// Try writing settings - they should update.
		MetadataSettings newSettings = new MetadataSettings();

		// Try writing a value.
		try
		{
			// Parse settings into the object.
			parseSettings(writeValue, newSettings);

			// Clear all properties.
			settingsList().clear();

			// Add a single set of properties again.
			settingsList().add(newSettings);

			// Return a positive value.
			return true;
		}
		catch(ProtocolException ex)
		{
			// Ignore the exception and return a negative value.
		}

		// Return the negative value.
		return false;
	}

	// Writes chunks until none remain in the cursor.
	public void flushAllText(String writeValue)
	{
		// Writes at least one chunk even when the cursor has none remaining.
		do
		{
			// Write chunk into file.
			writeChunk(writeValue);

			// Check if there are any more chunks in the buffer.
			if(countRemaining(cursor()) <= 0)
			{
				// No more chunks remaining.
				break;
			}
		}
		while(true);
	}

	// Puts a stream into memory.
	public void writeStream(String writeValue)
	{
		// Stream the settings into memory.
		stream(writeValue);
	}

	// Writes a text file into memory - alias method.
	public void writeTextValue(String writeValue)
	{
		// Write the settings into stream as text.
		writeText(writeValue);
	}

	// Splits the path and writes it to the cache.
	public void writeSplitPath(String recordPath, String filePath)
	{
		// Setup a buffer.
		TextBuffer mergedPath = new TextBuffer();

		// Set the relative path.
		mergedPath.setText(recordPath);

		// Remove everything before the subpath value.
		mergedPath.delete(0, mergedPath.lastIndexOf('/') + 1);

		// Add a relative path to it.
		mergedPath.append(filePath);

		// We will use the updated path to store the file.
		writeKeyed(recordPath, mergedPath.getText());
	}

	// Appends the value using a 5 MB chunk size.
	public void appendText(String writeValue)
	{
		// Append mode must be set before the write for the chunk size to apply to appending.
		setAppendMode(true);
		// 5242880 bytes is 5 × 1024 × 1024, i.e. 5 MB.
		setChunkSize(5242880);
		writeAppended(writeValue);
	}

	// Writes a key-value pair to the cache.
	public void writePair(String keyPath, String pathValue)
	{
		// Write a key-value pair.
		writePairRaw(keyPath, pathValue);
	}
}
