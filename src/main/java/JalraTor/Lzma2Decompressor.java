/*
 * Decompresses an LZMA2 stream. setProperties supplies the single dictionary property byte, and
 * setInProperty and setOutProperty capture the input and output streams. code() then checks the
 * property, builds the decoder, and copies decoded bytes to the output in 1 MiB chunks. All three
 * setters must run before code(), since it dereferences properties, input and output without null
 * checks.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.UnsupportedOptionsException;

class Lzma2Decompressor extends CompressionCoder {
	public Lzma2Decompressor()
	{
		super(33L);
	}

	private byte[] properties;
	private InputStream input;
	private OutputStream output;

	@Override
	public void code() throws ProtocolException
	{
		try {
			// The limit of 37 keeps the dictionary size formula below inside a positive int: 37
			// gives 3 << 29 = 1610612736, while 38 would shift 2 by 30 and overflow.
			if (properties.length != 1 || (properties[0] & 0xff) > 37) {
				throw new UnsupportedOptionsException("Unsupported LZMA2 properties");
			}

			// Example: byte 0 gives 2 << 11 = 4096 bytes; byte 1 gives 3 << 11 = 6144 bytes.
			int dictionarySize = (2 | (properties[0] & 1)) << ((properties[0] >>> 1) + 11);
			LZMA2InputStream decoder = new LZMA2InputStream(input, dictionarySize);

			int size = 1024 * 1024;
			byte[] buffer = new byte[size];
			while (true) {
				int bytes = decoder.read(buffer, 0, size);
				// The copy ends on -1 at end of stream, and also on a zero-length read.
				if (bytes <= 0) {
					break;
				}
				output.write(buffer, 0, bytes);
			}
			// The flush pushes any buffered output through before returning; IO errors in any step
			// surface as ProtocolException.
			output.flush();
		}
		catch (IOException e) {
			throw new ProtocolException(e);
		}
	}

	@Override
	public void setProperties(byte[] properties)
	{
		this.properties = properties;
	}

	@Override
	public void setInProperty(int param, InputStreamSource value) throws ProtocolException
	{
		super.setInProperty(param, value);
		input = value.getInputStream();
	}

	@Override
	public void setOutProperty(int param, ByteSink6 value) throws ProtocolException
	{
		super.setOutProperty(param, value);
		output = value.getStream();
	}
}
