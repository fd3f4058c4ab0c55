/*
 * Adapts an ArchiveComponent to the channel interfaces driven during an archive transfer.
 * Per-entry key, status and size lookups fall back to the component's defaults. Streams come from
 * a configured source, a sink or the component. Byte callbacks report progress and throw on abort.
 * Two optional flag arrays filter entries by index: hidden entries are excluded and get no output
 * stream. Skipped entries also get no output stream, read straight from the component and always
 * receive file info. Blobs are kept in a local cache by key.
 */
package JalraTor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TableExportHandler implements DataChannel2, ChannelStreams {

   public TableExportHandler(ArchiveComponent export) {
      this.connection = export;
   }

	public void setHiddenColumns(boolean[] hidden) {
		this.hiddenColumns = hidden;
	}

	public void setOutputSink(ByteSink6 singleSink) {
		this.outputSink = singleSink;
	}

   @Override
	public OutputStream openOutputStream(int pendingIndex, boolean append) {
		// Appending is never supported, and hidden or skipped indexes get no stream. An index
		// outside either array is not filtered by that array.
		if (append)
			return null;

		if (this.hiddenColumns != null && (pendingIndex >= 0 && pendingIndex < this.hiddenColumns.length) && this.hiddenColumns[pendingIndex]) {
			return null;
		}
		
		if (this.skippedColumns != null && (pendingIndex >= 0 && pendingIndex < this.skippedColumns.length) && this.skippedColumns[pendingIndex]) {
			return null;
		}

		if (this.outputSink != null)
			return this.outputSink.getStream();
		
		return null;
	}
   
   @Override
	public void write(int pendingIndex, byte[] buffer, int offset, int length) {
	}
   
   @Override
	public void sendControl(int controlIndex, int value) {
	}

	@Override
	public boolean isIncluded(int pendingIndex) {
		// Only columns marked as hidden are excluded.
		if (this.hiddenColumns != null && (pendingIndex >= 0 && pendingIndex < this.hiddenColumns.length)) {
			return !this.hiddenColumns[pendingIndex];
		}
		
		return true;
	}
    
   @Override
	public String keyAt(int blobID) {
		// An out-of-range index, a null entry or an empty key each fall back to the component's
		// default key.
		if (blobID >= 0 && blobID < this.connection.getEntries().size()) {
			ArchiveEntry col = (ArchiveEntry) this.connection.getEntries().get(blobID);
			if (col != null) {
				String str = col.getKey();
				if (str != null && str.length() > 0) {
					return str;
				}
			}
		}
		
		return this.connection.getDefaultKey();
	}
   
   @Override
	public int getStatus(int blobID) {
		if (blobID >= 0 && blobID < this.connection.getEntries().size()) {
			ArchiveEntry col = (ArchiveEntry) this.connection.getEntries().get(blobID);
			if (col != null) {
				int state = col.getStatus();
				// Only statuses 1 to 5 are taken from the entry. A status of 0, a negative one, or
				// 6 and above falls back to the default.
				if (state > 0 && state <= 5) {
					return state;
				}
			}
		}

		return this.connection.getDefaultStatus();
	}
	
	private ByteArrayCache cache = new ByteArrayCache();
	@Override
	public void putBlob(String keyName, byte[] rawData) {
		cache.putBytes(keyName, rawData);
	}
	
	@Override
	public byte[] getBlob(String keyName) {
		return this.cache.getBytes(keyName);
	}


	public void setInputSource(InputStreamSource source) {
		this.inputSource = source;
	}
	
	public void setSkippedColumns(boolean[] skipped) {
		this.skippedColumns = skipped;
	}

	/**
	 * Copies the file information of the entry into the header when the entry
	 * provides it or the entry is skipped.
	 */
	public void applyFileInfo(EntryHeader header) {
		if (this.connection != null) {
			// Unlike keyAt and getStatus, this lookup has no range check, so header.index must be
			// a valid entry index.
			EntryInfo info = (EntryInfo) this.connection.getEntries().get(header.index);
			if (info.hasFileInfo() || isSkipped(header.index)) {
				header.attributes = info.getAttributes();
				header.lastModified = info.getLastModified();
				header.created = info.getCreated();
			}
		}
	}

	public boolean isSkipped(int index) {
		if (this.skippedColumns != null && index >= 0 && index < this.skippedColumns.length) {
			return this.skippedColumns[index];
		}
		return false;
	}

	@Override
	public int skip(int index) {
		if (this.connection != null) {
			if (index >= 0 && index < this.connection.getEntries().size()) {
				ArchiveEntry column = (ArchiveEntry) this.connection.getEntries().get(index);
				int size = column.getSize();
				// A size of -1 is replaced by the default size, as is any out-of-range index. With
				// no component the result is 0.
				if (size != -1) {
					return size;
				}
			}
			
			return this.connection.getDefaultSize();
		}
		
		return 0;
	}

	@Override
	public boolean isReady() {
		// With no component, the channel reports that it is ready and closed but not at the end of
		// data.
		if (this.connection != null)
			return this.connection.isReady();
		
		return true;
	}

	@Override
	public boolean isClosed() {
		if (this.connection != null)
			return this.connection.isClosed();
		
		return true;
	}

	@Override
	public boolean isEof() {
		if (this.connection != null)
			return this.connection.isEof();
		
		return false;
	}

	@Override
	public void writeBytes(byte[] bytes, int offset, int length) {
		// The bytes themselves are ignored. Each call only sends the component an empty data
		// report and a progress report, then throws if the user aborted.
		if (this.connection != null) {
			this.connection.reportData(null, 0, 0);
			this.connection.reportProgress(0);
			
			if (this.connection.isAborted())
				throw new UnsupportedFeatureException("User aborted.");
		}
	}

	@Override
	public void readBytes(byte[] bytes, int offset, int length) {
		if (this.connection != null) {
			this.connection.reportData(null, 0, 0);
			this.connection.reportProgress(0);
			
			if (this.connection.isAborted())
				throw new UnsupportedFeatureException("User aborted.");
		}
	}

	@Override
	public InputStream openStream(int index) {

		// The order matters. A skipped index with a component reads from the component directly.
		// Otherwise the configured input source serves the index, and the component is the last
		// fallback.
		if (this.skippedColumns != null && (index >= 0 && index < this.skippedColumns.length) && this.skippedColumns[index]) {
			// Skipped columns are read straight from the connection.
			if (this.connection != null)
				return this.connection.getInputStream(index);
		}
		
		if (this.inputSource != null)
			return this.inputSource.getInputStream();
		
		if (this.connection != null) {
			return this.connection.getInputStream(index);
		}
		return null;
	}

	/**
	 * Returns whether a non-empty key exists for the given index.
	 */
	@Override
	public boolean hasPending(int index) {

		// keyAt falls back to the default key, so this is true for every index, even an
		// out-of-range one, whenever the default key is non-empty.
		String keyToCheck = this.keyAt(index);
		if (keyToCheck != null && keyToCheck.length() > 0)
			return true;
		
		return false;
	}

	@Override
	public boolean usesBinaryFilter() {
		return this.connection != null && this.connection.usesBinaryFilter();
	}

	/**
	 * Copies the stream into the file at the connection's file path,
	 * reporting progress and stopping when the user aborts.
	 * 
	 * @param stream
	 */
	public void writeToFile(InputStreamSource stream) {
		String filePath = this.connection.getFilePath();
		
		// A missing or empty file path makes the copy do nothing, without an error.
		if ((filePath == null) || filePath.length() == 0) {
			return;
		}
		
		((StreamingSink)this.connection).setTotalSize(stream.getLength());
		((StreamingSink)this.connection).setBytesProcessed(0L);
		// Data is copied in 2048-byte chunks. After each chunk the processed count grows by the
		// bytes read, the chunk goes to reportData only when data is requested, and an abort
		// throws after the chunk has been written.
		byte[] readBuffer = new byte[2048];
		
		try (FileOutputStream fileStream = new FileOutputStream(filePath)) {
			int bytesRead;
			do {
				bytesRead = stream.read(readBuffer, 0, readBuffer.length);
				// A read that returns zero or less ends the copy.
				if (bytesRead <= 0)
					break;

				fileStream.write(readBuffer, 0, bytesRead);
				((StreamingSink)this.connection).setBytesProcessed(this.connection.getBytesProcessed() + bytesRead);
				
				if (this.connection.isDataRequested()) {
					this.connection.reportData(readBuffer, 0, bytesRead);
				}
				else {
					this.connection.reportData(null, 0, 0);
				}
				this.connection.reportProgress(0);

				if (this.connection.isAborted()) {
					throw new UnsupportedFeatureException("User aborted.");
				}
			}
			while (bytesRead > 0);

		} catch (IOException e) {
			// I/O failures while opening or writing the file are rethrown as ProtocolException.
			// try-with-resources closes the file stream either way.
			throw new ProtocolException(e);
		}
	}
	
	/**
	 * Only the constructor assigns this, and every fallback to defaults reads from it.
	 */
	private ArchiveComponent connection;
	private InputStreamSource inputSource;
	private ByteSink6 outputSink;
	/**
	 * Both flag arrays are indexed by entry index and may be null, meaning no entry is hidden or
	 * skipped.
	 */
	private boolean[] hiddenColumns;
	private boolean[] skippedColumns;
	
}
