/*
 * Reads bytes from one file, or from a run of numbered files read back to back as a single stream.
 * If the name has a run of '?' after its first character, each open replaces that run with the
 * current file index, zero-padded to the run's width, so "part??.dat" opens part00.dat and then
 * part01.dat. The read and available paths open the next file whenever the current one reports
 * nothing available. The first file must open, or construction fails; a later file that cannot be
 * opened ends the sequence.
 */
package JalraTor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Class for reading from one or more files. 
 * */
class NumberedFileInputStream extends InputStream
{

	private int fileIndex = 0;
	private String baseName = "";
	/**
	 * Set once a '?' run is found. It is cleared when a later numbered file cannot be opened,
	 * which stops any further advancing.
	 */
	private boolean numbered = false;
	private InputStream currentStream;

	public NumberedFileInputStream(String n)
		throws ProtocolException
	{
		baseName = n;
		openFile(n);
	}

	private void openFile(String n)
		throws ProtocolException
	{
		try {
			if( currentStream != null )
				currentStream.close();
		} catch( IOException ex ) {
			throw new ProtocolException( 304, "Error closing file \"" + n + "\"." ); 
		}
		// Only the first open may fail with an exception; a later failure marks the end of input.
		boolean first = (fileIndex == 0);
		// has question marks.
		if( n.indexOf("?") > 0 ) {
			numbered = true;
			int start = n.indexOf("?");
			int end = start;
			int count = 0;
			while( end < n.length() && n.charAt(end) == '?' ) {
				end++;
				count++;
			}
			String number = ""+fileIndex;
			// Padding only widens the number. An index longer than the run goes in whole, so index
			// 123 in "??" gives 123.
			while( count > number.length() )
				number = "0" + number;
			n = n.substring(0,start) + number + n.substring(start+count);
			fileIndex++;
		}

		File file = new File(n);
		boolean r = file.exists();
				
		if( first && !r ) 
			throw new ProtocolException( 4, "File \"" + n + "\" does not exist." ); 

		try {
			currentStream = new BufferedInputStream(new FileInputStream(n));
		} catch( IOException ex ) {
			// A missing later file lands here. Undoing the increment keeps getFileIndex equal to
			// the number of numbered files opened.
			if( !first ) {
				currentStream = null;
				numbered = false;
				fileIndex--;
			}
			else
				throw new ProtocolException( 4, "Cannot open file \"" + n + "\" for reading." ); 
		}
	}


	@Override
	public int read() throws IOException {
		// available() already advances past an exhausted file; if the newly opened file also
		// reports zero, this opens yet another.
		if( numbered && available() == 0 )
			openFile(baseName);
		return (currentStream == null ? -1 : currentStream.read());
	}

	@Override
	public int read( byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	@Override
	public int read( byte[] b, int off, int len ) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        // The negative-sum test catches off + len overflowing int.
        if( off < 0 || off > b.length || len < 0 ||
        	(off + len) > b.length || (off + len) < 0  ) {
			throw new IndexOutOfBoundsException();
		}
		if( len == 0 )
			return 0;
            
		// Bytes are pulled one at a time through read() so that reading crosses file boundaries;
		// -1 is returned only when not even the first byte is available.
		int c = read();
		if( c == -1 )
			return -1;
		b[off] = (byte) c;
		int i = 1;
		// An IOException after at least one byte is swallowed, and the partial count is returned.
		try {
			for( ; i < len; i++) {
				c = read();
				if( c == -1 ) {
					break;
				}
				if( b != null ) {
					b[off + i] = (byte) c;
				}
			}
		} catch( IOException ee ) {
		}
		return i;
	}
		
    /**
     * skip, mark, reset and markSupported act on the current file only and never advance to the
     * next one.
     */
    @Override
    public long skip(long n) throws IOException {
    	return this.currentStream.skip(n);
    }
    @Override
    public int available() throws IOException {
		if( numbered && this.currentStream.available() == 0 )
			openFile(baseName);
    	return (currentStream == null ? 0 : currentStream.available());
    }
    @Override
    public void close() throws IOException {
    	if( currentStream != null )
    		currentStream.close();
    }
    @Override
    public void mark(int readlimit) {
    	this.currentStream.mark(readlimit);
    }
    @Override
    public void reset() throws IOException {
    	this.currentStream.reset();
    }
    @Override
    public boolean markSupported() {
    	return this.currentStream.markSupported();
    }

	public int getFileIndex() {
		return fileIndex;
	}
	
}
