/*
 * Compresses everything read from the input stream with LZMA2 from the XZ library, writes the
 * result to the output stream, then keeps one property byte that getProperties returns. The in and
 * out property setters must run before code, because they store the streams that code reads and
 * writes. setLevel also has to come first, since configureWindow reads the level when code builds
 * the options. Until code finishes, getProperties returns an empty array.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.UnsupportedOptionsException;

class DeflateResultProcessor extends CompressionCoder
{
	private InputStream input;
	private OutputStream output;
	private byte[] result = null;
	private int level = 1;
	
	public DeflateResultProcessor()
	{
		super(33L);		
	}

	@Override
	public byte[] getProperties()
	{
		// result stays null until code completes, so earlier callers get an empty array rather
		// than null.
		if (result != null)
			return result;
		return new byte[0];
	}
	
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	@Override
	public void setInProperty(int index, InputStreamSource source)
	{
		super.setInProperty(index, source);		
		// Only the stream is kept here; the index goes to the parent alone.
		input = source.getInputStream();
	}
	
	@Override
	public void setOutProperty(int index, ByteSink6 sink)
	{
		super.setOutProperty(index, sink);		
		this.output = sink.getStream();		
	}
	
	
	@Override
	public void code() throws ProtocolException
	{
		try 
		{
			LZMA2Options buf = new LZMA2Options();
			configureWindow(buf);
			// The LZMA2 encoder writes into this anonymous sink, which forwards each byte to the
			// stored output stream one at a time.
			FinishableOutputStream rez = buf.getOutputStream(new FinishableOutputStream() {
				@Override
				public void write(int value) throws IOException {
					output.write(value);
				}			
			});
			// Input is copied in 1 MiB chunks until read returns zero or -1.
			byte[] temp = new byte[1024 * 1024];
			int mark = 0;
			while (true)
			{
				++mark;
				int cnt = this.input.read(temp, 0, temp.length);
				if (cnt <= 0)
					break;
				rez.write(temp, 0, cnt);
			}
			// finish flushes the encoder's remaining buffered data so the output holds the
			// complete LZMA2 data.
			rez.finish();
			++mark;
			this.result = new byte[1];
			// In mode 0 the property byte is 0 and no dictionary code is computed.
			if (buf.getMode() == 0) {
				this.result[0] = 0;
				return;
			}
			// Single property byte derived from the window size
			int size = Math.max(buf.getDictSize(), 4096);			
			// The window size is raised to at least 4096 before encoding. The byte is the smallest
			// LZMA2 dictionary code whose size, (2 | (code & 1)) << (code / 2 + 11), holds the
			// window: 1<<18 gives 12.
			int code = 0;
			while (code < 40 && ((2 | (code & 1)) << ((code >>> 1) + 11)) < size)
				++code;
			this.result[0] = (byte)code;			
		} 
		catch (IOException e) {
			throw new ProtocolException(e);
		}		
	}

	private void configureWindow(LZMA2Options buf)
	{
		// Levels map to window sizes: 1 or lower gives 256 KiB, 2 gives 1 MiB, 3 gives 16 MiB, 4
		// gives 32 MiB, and 5 or higher gives 64 MiB.
		int size = 1 << 17;
		if (this.level <= 1)
			size = 1 << 18;
		else if (this.level == 2)
			size = 1 << 20;
		else if (this.level == 3)
			size = 1 << 24;
		else if (this.level == 4)
			size = 1 << 25;
		else if (this.level >= 5)
			size = 1 << 26;
		
		try {
			buf.setDictSize(size);
		} 
		catch (UnsupportedOptionsException ex) {
		}
	}
}
