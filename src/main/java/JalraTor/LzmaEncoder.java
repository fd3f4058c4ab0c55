package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;
import org.tukaani.xz.UnsupportedOptionsException;

/**
 * The raw LZMA encoder of the 7z method 03 01 01, over the LZMA encoder of xz-java: code
 * compresses the input into the output, and writeCoderProperties then writes the five property
 * bytes that the method carries (the lc/lp/pb byte and the dictionary size, little-endian).
 */
class LzmaEncoder {

	private final LZMA2Options options = new LZMA2Options();
	private int props = -1;

	public void setDictionarySize(int size) {
		try {
			options.setDictSize(size);
		} catch (UnsupportedOptionsException e) {
			throw new ProtocolException(e);
		}
	}

	public void setNumFastBytes(int count) {
		try {
			options.setNiceLen(count);
		} catch (UnsupportedOptionsException e) {
			throw new ProtocolException(e);
		}
	}

	/**
	 * Compresses inSize bytes of input, or all of it when inSize is negative, in which case the
	 * stream ends with an end marker. outSize and progress are not needed by this encoder.
	 */
	public void code(InputStream input, OutputStream output, long inSize, long outSize, Object progress) throws IOException {
		LZMAOutputStream encoder = new LZMAOutputStream(output, options, inSize < 0);
		byte[] buffer = new byte[8192];
		long left = inSize;
		while (left != 0) {
			int n = input.read(buffer, 0, left < 0 ? buffer.length : (int) Math.min(buffer.length, left));
			if (n < 0)
				break;
			encoder.write(buffer, 0, n);
			if (left > 0)
				left -= n;
		}
		encoder.finish();
		props = encoder.getProps();
	}

	public void writeCoderProperties(OutputStream output) throws IOException {
		if (props < 0)
			throw new IOException("Nothing has been encoded.");
		output.write(props);
		int size = options.getDictSize();
		for (int i = 0; i < 4; i++)
			output.write(size >>> (8 * i));
	}
}
