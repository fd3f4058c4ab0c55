/*
 * Opens an existing file for reading and writing and passes all page work to a PageStore built on
 * its RandomAccessFile. The constructor reads the directory through the base class and then gives
 * the store the end offset and directory it found. If that fails with a ProtocolException, the
 * file is closed before the exception is rethrown. Before each header write, writeHeader cuts the
 * file back to where the last directory began. The other operations forward straight to the store.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>Random access implementation of PageFile</p>
 */
public class RandomAccessPageFile extends PageFileBase implements PageFile
{
	
	/**
	 * Owns all page I/O once the constructor has finished.
	 */
	PageStore pageStore;
	RandomAccessFile raf = null;
	
	public RandomAccessPageFile(String path, EncoderStream keys, String label, TransferListener transferListener) throws IOException
	{
		super(transferListener);
		this.path = path;
		this.label = label;

		// Fails early with the path in the message rather than letting the open proceed on a
		// missing file.
		if(! new File(path).exists())
			throw new IOException("File " + path + " does not exist or has been deleted.");
		
		this.file = new DataSource2(path, "rw");
		
		try
		{
			raf = this.file.getFile();
			
			//Create page stores for the file.
			pageStore = new PageStore(raf, keys, label);
			
			//Read the directory from disk.
			this.readDirectory();

			// The store needs the end offset and directory read from disk before anything is
			// written.
			this.pageStore.setEndOffset(this.endOffset);
			
			this.pageStore.setDirectory(this.directory);
		}
		catch(ProtocolException ex)
		{
			//Try to close the file if possible.
			try{this.file.close();}catch(Exception ex2){}
			
			// The same exception is rethrown after the close attempt; errors from the close are
			// ignored.
			throw ex;
		}
	}
		
	/**
	 * Turns sync mode on or off.
	 */
	@Override
	public void setSyncMode(boolean flag)  throws IOException
	{
		pageStore.setSyncMode(flag);
	}
	
	/**
	 * Turn caching on or off.
	 */
	@Override
	public void setCaching(boolean value)
	{
		pageStore.setCaching(value);
	}
	
	@Override
	public void close() throws IOException
	{
		// Closes the base class first and then the store.
		super.close();
		pageStore.close();
	}
	
	@Override
	public void writeHeader(PageHeader header) throws IOException
	{
		//Truncate the file at the previous directory position.
		if (this.directoryOffset != 0)
		{
			// For example, a directory at offset 4096 truncates the file to 4096 bytes, moves the
			// store's end there and clears its directory. Resetting the offset to 0 means the next
			// header does not truncate again.
			this.file.seek(this.directoryOffset);
			this.raf.setLength(this.directoryOffset);
			this.pageStore.setEndOffset(this.directoryOffset);
			this.pageStore.clearDirectory();
			this.directoryOffset = 0;
		}
		this.pageStore.writeHeader(header);
	}
	
	public void syncPages() throws IOException
	{
		this.pageStore.syncPages();
	}
	
	@Override
	public void write(byte[] buffer, int offset, int length)  throws IOException
	{
		this.pageStore.write(buffer, offset, length);
	}

	@Override
	public void setMode(int key)  
	{
		this.pageStore.setMode(key);
	}

	@Override
	public void openTransaction()  throws IOException, ProtocolException
	{
		this.pageStore.openTransaction();
	}

	@Override
	public void flushPending() throws IOException
	{
		this.pageStore.flushPending();
	}
	
	@Override
	public void setLabel(String label)
	{
		pageStore.setLabel(label);
	}
	
	@Override
	public void setSize(long value)
	{
		// Moves only the store's end offset; the file's length is not changed here.
		this.pageStore.setEndOffset(value);
	}
}
