package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Decodes raw LZMA data, as 7z archives store it, through xz's LZMAInputStream. The five property
 * bytes hold lc, lp and pb in the first byte and the dictionary size, little-endian, in the other
 * four; without them lc 3, lp 0, pb 2 and an 8 MB dictionary apply.
 */
class StreamCoder
{
	private byte propertiesByte = 0x5D;
	private int dictionarySize = 1 << 23;

	public void setProperties(byte[] properties)
	{
		if (properties.length < 5) {
			throw new ProtocolException(500, "LZMA properties need five bytes.");
		}
		propertiesByte = properties[0];
		dictionarySize = (properties[1] & 0xff) | (properties[2] & 0xff) << 8 | (properties[3] & 0xff) << 16 | (properties[4] & 0xff) << 24;
	}

	/**
	 * outSize is the decoded size, or -1 when the data ends with an end marker.
	 */
	public void code(InputStream input, OutputStream output, long outSize) throws IOException
	{
		LZMAInputStream decoder = new LZMAInputStream(input, outSize, propertiesByte, dictionarySize);
		byte[] buffer = new byte[65536];
		int bytes;
		while ((bytes = decoder.read(buffer, 0, buffer.length)) > 0) {
			output.write(buffer, 0, bytes);
		}
		output.flush();
	}
}
