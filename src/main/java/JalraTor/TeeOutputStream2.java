/*
 * Output stream that copies each write to an optional wrapped stream and to an optional channel.
 * The channel is handed the stored key together with the same bytes, and a null target is skipped.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStream;

class TeeOutputStream2 extends OutputStream {

	private BinaryChannel channel = null;
	private String key = null;
	private byte[] tmpStorage = new byte[1];
	private OutputStream stream = null;

	public TeeOutputStream2(OutputStream stream, BinaryChannel channel, String key) { 
		this.channel = channel; 
		this.key = key; 
		this.stream = stream;  
	}
	
	@Override
	public void write(int data) throws IOException { 
		if (stream != null)
			stream.write(data);
		
		if (channel != null) {
			// The single-byte write reuses one buffer, so only the low eight bits of data reach
			// the channel.
			tmpStorage[0] = (byte) (data & 0xFF); 
			channel.readBytes(key, tmpStorage, 0, 1); 
		}
	} 

	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length); 
	}
	
	@Override
	public void write(byte[] data, int offset, int range) throws IOException { 
		if (stream != null)
			stream.write(data, offset, range);
		
		if (channel != null)
			channel.readBytes(key, data, offset, range); 
	}

	@Override
	public void flush() throws IOException {
		if (stream != null)
			stream.flush();
	}
	
	@Override
	public void close() throws IOException { 
		if (stream != null)
			stream.close();
	}

}
