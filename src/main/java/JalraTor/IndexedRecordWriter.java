package JalraTor;

/**
 * Writer for indexed records.
 *
 * Tracks the "OneDriveResourceIndex" value so that a previously read record can be reused
 * when writing record values.
 */
class IndexedRecordWriter extends RecordReader
{
	// Pointer to the connection's context.
	private ConnectionContext4 owner;

	// Last seen index.
	private int lastIndex;

	// Indexed record writer constructor.
	public IndexedRecordWriter(Object writer, Object cache, ConnectionContext4 writerOwner)
	{
		// Initialize the parent constructor.
		super(writer, cache);

		// Initialize the owner of the record writer.
		owner = writerOwner;

		// By default, we assume that there wasn't any index.
		lastIndex = -1;
	}

	// Formats output index value, so that intermediate value can be written to the server successfully.
	@Override
	protected String formatIndexValue(PropertyReader reader) throws ProtocolException {
		// Check if this is the intermediate "OneDriveResourceIndex" value.
		if(reader.hasProperty("OneDriveResourceIndex"))
		{
			// Check if we are writing strings around.
			if(reader.isWriteMode())
			{
				// Return the last seen value of the index.
				return lastIndex + "";
			}
			else
			{
				// Read the index of the record.
				lastIndex = reader.readInt();

				// Nothing to write for this property.
				return "";
			}
		}

		// Fallback to the base formatter.
		return super.formatIndexValue(reader);
	}

	// Writes metadata header values.
	public void writeHeaderValue(String recordValue)
	{
		// Just preserve value and append record.
		selectRecord(recordValue);
		// The record must be selected first so appendRecord acts on it.
		appendRecord();
	}

	// Writes metadata record values.
	public void writeRecordValue(String recordValue)
	{
		try
		{
			// Create a record with the path and value.
			RecordSpecifier newRecord = new RecordSpecifier();

			// Check if a valid indexed record exists - if not - parse a new one.
			if(!hasRecords() || lastIndex < 0 || lastIndex >= recordCount())
			{
				// Append record.
				parseRecord("", recordValue, "", newRecord);

				// Make sure the array is empty.
				recordList().clear();

				// Append the new configuration to the array.
				recordList().add(newRecord);
			}
			else
			{
				// Get the valid record index.
				RecordSpecifier prevRecord = getRecord(lastIndex);

				// Use the key and path of the previous record.
				setKeyPath(prevRecord.getKeyColumn());
				// The reused record's key and path stay set only until the reset after flush
				// below.
				setValuePath(prevRecord.getPathColumn());
			}
		}
		catch(Throwable ex)
		{
			// Rethrow the exception.
			throw ex;
		}

		// Select record to write.
		selectRecord(recordValue);

		// Write value.
		flush();

		// Make sure this record is deselected later on.
		setKeyPath("");
		// Both paths are reset after every write so the next call does not inherit this record's
		// key or value path.
		setValuePath("");
	}

	// Writes metadata values and keeps it unflushed, if necessary.
	public boolean tryWriteValue(String recordValue)
	{
		// Create a record with the path and value.
		RecordSpecifier newRecord = new RecordSpecifier();

		// Try to append new record.
		try
		{
			// Parse and append new record.
			parseRecord("", recordValue, "", newRecord);

			// If there are no exceptions - we are good.
			return true;
		}
		catch(ProtocolException ex)
		{
			// There are exceptions, so that parsing didn't work out.
			return false;
		}
	}

	// Writes metadata values and flushes it to make sure it's written.
	public void flushAllRecords(String recordValue)
	{
		// Select our branch as base working one.
		selectRecord(recordValue);

		// Loop through all records in the cursor.
		do
		{
			// Record is written, so let's skip to the next one.
			advance();

			// Check if we have any records next in the cursor.
			if(countRemaining(cursor()) <= 0)
			{
				// No more records remaining.
				break;
			}
		}
		while(true);
	}

	// Writes key-value metadata value into storage.
	public void writeKeyValue(String keyValue, String recordValue)
	{
		// Select our branch as base working one.
		selectRecord(keyValue);

		// Now let's write the cached value.
		setRawValue(recordValue);
	}

	// Writes index-value metadata value into storage.
	public void writeValue(String recordValue)
	{
		// Index-value goes into the same header logic.
		writeHeaderValue(recordValue);
	}

	// Replaces metadata record values and keeps it unflushed, if necessary.
	public void replaceRecordValue(String recordPath, String recordValue)
	{
		// Create a record with the path and value.
		RecordSpecifier currRecord = new RecordSpecifier();

		// Parse and append new record.
		parseRecord("", recordPath, "", currRecord);

		// Replace configuration this new configuration.
		currRecord.setPathColumn(recordValue);

		// Make sure the array is empty.
		recordList().clear();

		// Append the new configuration to the array.
		recordList().add(currRecord);

		// Select our branch as base working one.
		selectRecord(recordPath);

		// Write value.
		commit();
	}

	// Appends the specified value to the record.
	public void appendKeyValue(String keyValue, String recordValue)
	{
		// Select our record for further reference.
		selectRecord(keyValue);

		// We will append next value.
		setAppendMode(true);

		// We will append next value.
		setPayload(recordValue);
	}

	// Splits and writes value into storage.
	public void writeSplitPath(String recordPath, String originalPath)
	{
		// We need the buffers to write new values to cache.
		RecordSpecifier newRecord = new RecordSpecifier();

		// Holds the key half produced by the split so its path column can be used as the written
		// key.
		RecordSpecifier subRecord = new RecordSpecifier();

		// Primary key for memory-based storage.
		TextBuffer keyBuffer = new TextBuffer();

		// Secondary key for memory-based storage.
		TextBuffer valueBuffer = new TextBuffer();

		// Find parts to join back into the desired record.
		PathParser.split(originalPath, keyBuffer, valueBuffer, true);

		// Parses a full path for writing and reading.
		parseRecord("", recordPath, "", newRecord);

		// Parses a full path for writing and reading.
		parseRecord("", keyBuffer.getText(), "", subRecord);

		// Select record to write.
		selectRecord(recordPath);

		// Parsing value into the second part - value.
		setValuePath(newRecord.getPathColumn());

		// Next, lets write the value into the record.
		writePairRaw(subRecord.getPathColumn(), valueBuffer.getText());
	}
}
