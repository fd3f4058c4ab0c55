package JalraTor;

import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class ColumnInputStream extends InputStream {

	// the parent statement
	NativeHandle owner;

	// data for SQLGetData()
	private long cursorHandle;
	private int columnIndex;
	private short cType;

	// internal state
	private Pointer dataBuffer;    // used for each chunk
	private Pointer lengthBuffer;
	/**
	 * Room at the end of each buffer for the driver's terminator, which must not be read as data.
	 */
	private int nullTerminatorSize;  // bytes reserved for the terminator at the end of the data buffer

	// current chunk size
	private int chunkLength;

	// total number of bytes read from the stream so far
	private int bytesReadInChunk;

	// our position within the data buffer
	private int bufferPosition;

	// closed bit
	private boolean closed;
	
	// number of bytes to fetch for each call to SQLGetData
	private static final int CHUNK_SIZE = 100 * 1024;  // 100 KiB
	
	// status of SQLGetData
	private short returnCode;
	
	ColumnInputStream(NativeHandle owner, long cursorHandle, int columnIndex, short cType) {
		this.owner = owner;
		this.cursorHandle = cursorHandle;
		this.columnIndex = columnIndex;
		this.cType = cType;
		bytesReadInChunk = 0;
		bufferPosition = 0;
		dataBuffer = Pointer.getInstance(CHUNK_SIZE);
		lengthBuffer = Pointer.getInstance(8);
		chunkLength = 0;
		// 1 and -8 are the ODBC character and wide-character C types with 1- and 2-byte
		// terminators; any other type is read without one.
		if(cType == 1)          // SQL_C_CHAR
			nullTerminatorSize = 1;
		else if(cType == -8)    // SQL_C_WCHAR
			nullTerminatorSize = 2;
		else
			nullTerminatorSize = 0;
	}

	private void ensureOpen() throws IOException {
		if (closed)
			throw new IOException("Stream is already closed");
	}
	
	/**
	 * Frees the native buffers if the stream is collected without being closed.
	 */
	protected void finalize() throws Throwable {
        try {close();}
        catch (Exception e) {}
        finally { super.finalize(); }
    }
	
	public void close() throws IOException {
		// close the stream idempotently
		if (closed)
			return;
		
		if (dataBuffer != null) {
			dataBuffer.free();
		}
		
		if (lengthBuffer != null) {
			lengthBuffer.free();
		}
		
		// mark as closed
		closed = true;
	}

	public int available() throws IOException {
		// ensure open and return bytes remaining in chunk
		ensureOpen();
		if (returnCode == 100)  // SQL_NO_DATA
		{
			return 0;
		} else {
		    // Based on the length the driver last reported minus bytes already read; it is 0
		    // before any read.
		    return lengthBuffer.getAsInt() - bytesReadInChunk;
		}
	}

	public int read() throws IOException {
		// if the stream is closed, throw
		ensureOpen();
		
		// fetch the first chunk
		if(bytesReadInChunk == 0) {
			fetchChunk();
			if(returnCode == 100)  // SQL_NO_DATA
				return -1;
			else
				chunkLength = lengthBuffer.getAsInt();
		}
		
		// signal end of stream
		if(bytesReadInChunk >= chunkLength)
			return -1;

		// fetch next chunk if we're at the end of the data buffer
		if(bufferPosition >= dataBuffer.getSize() - nullTerminatorSize) {
			fetchChunk();
			if(returnCode == 100)  // SQL_NO_DATA
				return -1;
			bufferPosition = 0;
		}
		bytesReadInChunk++;
		return (int)(dataBuffer.getAsByte(bufferPosition++)) & 0xFF;
	}

	private void fetchChunk() throws IOException {
		try {
			returnCode = OdbcSql.SQLGetData(this.cursorHandle, columnIndex, cType, dataBuffer, dataBuffer.getSize(), lengthBuffer);
			owner.checkError(returnCode);
		} catch(SQLException e) {
			throw new IOException(e);
		}
		// A zero or negative length, including a null column, is treated as no more data.
		if(lengthBuffer.getAsInt() <= 0) {
			 returnCode = 100;  // SQL_NO_DATA
		}
	}
}
