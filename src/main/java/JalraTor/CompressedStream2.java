/*
 * Gives a DeflateEngine an API that throws unchecked errors, turning each ProtocolException from
 * the engine into a ChannelException. The engine is built with this object as its FrameSink, so
 * output and errors come back through onData, onRaw and onError and go on to the optional
 * BlobWriter listener. The constructor sets up defaults while the engine's initializing flag is
 * raised. Callers then set input or a dictionary and drive the engine with flush, finish, reset or
 * end, and release it with close.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class CompressedStream2 implements FrameSink {

	private DeflateEngine deflater = null;
	private BlobWriter listener = null;

	public static final int FORMAT_DEFLATE = 0;
	public static final int FORMAT_ZLIB = 1;
	public static final int FORMAT_GZIP = 2;

	public CompressedStream2() {
		this(null);
	}

	public CompressedStream2(BlobWriter listener) {
		this(listener, null);
	}

	public CompressedStream2(BlobWriter listener, Object resources) {
		this.listener = listener;
		try {
			// When no resources object is given, this instance serves as the engine's resources as
			// well as its sink.
			deflater = new DeflateEngine(this, (resources != null) ? resources : this);
			// Defaults are applied while initializing is true, and a ProtocolException during
			// setup is ignored. The flag is cleared afterwards in every case, so later setter
			// calls run normally.
			deflater.initializing = true;
			
			deflater.setRawOutput(false);
			deflater.setNoWrap(true);
			deflater.setLevel(4);
			deflater.setData(new byte[0]);
			// Format 0 is FORMAT_DEFLATE, so a new stream defaults to DEFLATE at level 4 with an
			// empty data buffer.
			deflater.setFormat(0);
		} catch (ProtocolException ignored) {
		}
		deflater.initializing = false;
	}

	public void setListener(BlobWriter listener) {
		this.listener = listener;
	}

	public boolean needsInput() {
		return deflater.needsInput();
	}

	public void setNoWrap(boolean noWrap) {
		try {
			deflater.setNoWrap(noWrap);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getLevel() {
		return deflater.getLevel();
	}

	public void setLevel(int level) {
		try {
			deflater.setLevel(level);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getDictionary() {
		return deflater.getData();
	}

	public void setDictionary(byte[] dictionary) {
		try {
			// Cloning means later changes to the caller's array do not reach the engine; null is
			// passed through as null.
			deflater.setData((dictionary != null) ? dictionary.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setInput(byte[] buf, int off, int len) {
		try {
			deflater.setData(ByteUtil.copyRange(buf, off, len));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setInputString(String input) {
		try {
			// The string is turned into bytes using the engine's own encoding, so compression sees
			// the same bytes the engine expects.
			deflater.setData(ByteUtil.getBytes(input, deflater.getEncoding()));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getOutputBuffer() {
		return deflater.getOutputBuffer();
	}

	public int getFormat() {
			return deflater.getFormat();
	}

	public String getFormatName() {
		try {
			int format = getFormat();
			// Maps the engine's numeric format to its name, for example 2 gives "GZIP". Any other
			// number ends as a ChannelException.
			switch (format) {
				case FORMAT_DEFLATE: return "DEFLATE";
				case FORMAT_ZLIB: return "ZLIB";
				case FORMAT_GZIP: return "GZIP";
				default: throw new ProtocolException("The Enum value '" + format + "' is invalid.");
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setFormat(int format) {
		try {
			deflater.setFormat(format);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setFormatName(String formatName) {
		try {
			// Names are matched ignoring case, so "zlib" selects FORMAT_ZLIB. A null or unknown
			// name is reported as a ChannelException.
			if (formatName == null) throw new ProtocolException("The Enum string value can't be null.");
			if (formatName.equalsIgnoreCase("DEFLATE")) setFormat(FORMAT_DEFLATE);
			else if (formatName.equalsIgnoreCase("ZLIB")) setFormat(FORMAT_ZLIB);
			else if (formatName.equalsIgnoreCase("GZIP")) setFormat(FORMAT_GZIP);
			else throw new ProtocolException("The Enum string value '" + formatName + "' is invalid.");
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setSyncFlush(boolean sync) {
		try {
			deflater.setSyncFlush(sync);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void reset() {
		try {
			deflater.reset();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String compressToString(String input) {
		try {
			return deflater.compressToString(input);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void finish() {
		try {
			deflater.finish();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void flush() {
		try {
			deflater.flush();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public OutputStream wrapOutput(OutputStream wrapped) {
		try {
			return deflater.wrapOutput(wrapped);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public InputStream wrapInput(InputStream wrapped) {
		try {
			return deflater.wrapInput(wrapped);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void end() {
		try {
			deflater.end();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void close() {
		try {
			// close can be called even if the engine was never created.
			if (deflater != null) deflater.dispose();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	@Override
	public void onData(byte[] data) {
		// With no listener set, output and error callbacks are dropped without notice.
		if (listener != null) listener.writeFirst(data);
	}

	@Override
	public void onRaw(byte[] data) {
		if (listener != null) listener.writeSecond(data);
	}

	@Override
	public void onError(int code, String message) {
		if (listener != null) listener.writeCodeText(code, message);
	}

}
