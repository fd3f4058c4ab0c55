/*
 * Encodes the bytes of source as quoted-printable as they are read. fillBuffer pulls source bytes
 * and escapes them into lineBuffer, and flushLine moves finished lines into buffer ending with
 * CRLF. The read methods hand out buffer until it is empty, then refill it. A source CRLF ends a
 * line, long lines get soft breaks, and the last line at end of source is copied without a line
 * break.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableInputStream extends InputStream {
	
	/**
	 * Upper-case hex digits used for the two characters after '=' in each escape.
	 */
	static private final byte[] hexDigits = {
		(byte)'0',(byte)'1',(byte)'2',(byte)'3',(byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',
		(byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F'
	};

	public QuotedPrintableInputStream(InputStream source) {
		this.source = source;		
	}

	@Override
	public int read(byte[] b, int off, int len) throws java.io.IOException {
		if (bufferCount==0) {
			readPos = 0;
			fillBuffer();
			if (bufferCount==0) return -1;
		}

		// Returns only what is already buffered, which may be fewer than len. For example, with
		// 500 bytes buffered and len 4096, it returns 500.
		int retVal = ((bufferCount > len) ? len : bufferCount);

		System.arraycopy(buffer,readPos,b,off,retVal);

		readPos += retVal;
		bufferCount -= retVal;
		
		return retVal;
	}

	@Override
	public int read(byte[] b) throws java.io.IOException {
		return read(b,0,b.length);
	}


	@Override
	public int read() throws java.io.IOException {
		if (bufferCount==0) {
			readPos = 0;
			fillBuffer();
			if (bufferCount==0) return -1;
		}
		bufferCount--;
		return buffer[readPos++]&0xFF;
	}

	@Override
	public void close() throws java.io.IOException {
		source.close();
	}
	
	private byte[] buffer = new byte[16384];
	private int readPos = 0;
	/**
	 * Number of unread bytes in buffer, starting at readPos.
	 */
	private int bufferCount = 0;
	/**
	 * A source byte already read but not yet encoded when buffer filled up; -1 means there is
	 * none.
	 */
	private int pendingByte = -1;
	/**
	 * Holds the current encoded line. Its 128 bytes cover the at most 79 a line reaches before
	 * flushLine runs.
	 */
	private byte[] lineBuffer = new byte[128];
	private int lineLength = 0;
	private InputStream source = null;

	private void flushLine()
	throws IOException
	{
		int breakAt = 75;

		// Soft break: a '=' found from index 73 on becomes the cut point, so an escape like "=3D"
		// is not split; otherwise the cut is at 75. Example: 78 bytes with '=' at 74 emit 74
		// bytes, then "=", then CRLF, and 4 bytes stay in lineBuffer.
		if (lineLength>76) {
			for(int i=73;i<lineLength-2;i++) {
				if (lineBuffer[i]=='=') {
					breakAt = i;
					break;
				}
			}
			
			System.arraycopy(lineBuffer,0,buffer,bufferCount,breakAt);
			bufferCount += breakAt;
			lineLength -= breakAt;
			buffer[bufferCount++] = '=';
			System.arraycopy(lineBuffer,breakAt,lineBuffer,0,lineLength);
		} else if (lineLength>0) {
			System.arraycopy(lineBuffer,0,buffer,bufferCount,lineLength);
			bufferCount += lineLength;
			lineLength = 0;

			byte lastByte = buffer[bufferCount-1];
			// Hard line end: trailing whitespace is escaped, so a final ' ' becomes "=20".
			if (lastByte==' ' || lastByte=='\t') {
				buffer[bufferCount-1] = '=';
				buffer[bufferCount++] = hexDigits[(lastByte>>4)&0xF];
				buffer[bufferCount++] = hexDigits[lastByte&0xF];
			}
		}
	
		buffer[bufferCount++] = '\r';
		buffer[bufferCount++] = '\n';
	}
	
	
	private void fillBuffer() throws IOException {
		int b = -1;
		int lastByte = -1;
		
		if (pendingByte==-1)
			b = source.read();
		else {
			b = pendingByte;
			pendingByte = -1;
		}
		
		while (b != -1) {
			// The byte after CR is read ahead into lastByte. If it is not LF, the CR is escaped as
			// "=0D" and the read-ahead byte is handled next.
			if (b == '\r' && (lastByte = source.read())=='\n') {
				flushLine();
				lastByte = -1;
				b = source.read();
			} else {
				// Kept literally: bytes 32–60, 62–126 and tab. '=' (61), control bytes and bytes
				// of 127 or more are escaped; for example, 0xE9 becomes "=E9".
				if (b>=' ' && b<='<' || b>='>' && b<='~' || b=='\t') {
					// Regular characters
					lineBuffer[lineLength++] = (byte)b;	
				} else {
					// Hex the character
					lineBuffer[lineLength++] = '=';
					lineBuffer[lineLength++] = hexDigits[(b>>4)&0xF];
					lineBuffer[lineLength++] = hexDigits[b&0xF];
				}
				
				// Check for line overrun
				if (lineLength>76) {	
					flushLine();
				}
	
				if (lastByte==-1)
					b = source.read();
				else {
					b = lastByte;
					lastByte = -1;
				}
			}
			
			
			// Filling continues while at least 100 bytes of buffer are free, enough for a
			// flushLine. Otherwise the current byte is parked in pendingByte for the next fill.
			if (bufferCount<=16384-100) {
				// loop
			} else {
				pendingByte = b;
				break;
			}
		}

		// Reached with no pending byte only when the source has ended. The last line is then
		// copied with no CRLF and no trailing-whitespace escape.
		if (pendingByte==-1) {
			if (lineLength > 0) {
				System.arraycopy(lineBuffer,0,buffer,bufferCount,lineLength);
				bufferCount += lineLength;
				lineLength = 0;
			}
		}
	}

}
