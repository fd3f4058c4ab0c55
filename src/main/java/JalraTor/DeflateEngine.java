package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Compresses the data it is given in DEFLATE (format 0), ZLIB (1) or GZIP (2) form. Each piece of
 * compressed output goes to the sink's onData, or to onRaw when raw output is set, and is also kept
 * until getOutputBuffer takes it.
 */
class DeflateEngine {

	private static final byte[] GZIP_HEADER = { 0x1f, (byte)0x8b, 8, 0, 0, 0, 0, 0, 0, (byte)0xff };

	public boolean initializing = false;

	private final FrameSink events;
	private boolean rawOutput = false;
	private boolean syncFlush = false;
	private int level = Deflater.DEFAULT_COMPRESSION;
	private int format = 0;
	private byte[] data = new byte[0];
	private Deflater deflater = null;
	private final CRC32 crc = new CRC32();
	private long inputLength = 0;
	private boolean started = false;
	private boolean finished = false;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public DeflateEngine(FrameSink events, Object owner) {
		this.events = events;
	}

	public void setRawOutput(boolean rawOutput) {
		this.rawOutput = rawOutput;
	}

	/**
	 * No wrap is the DEFLATE format, without the ZLIB or GZIP header and trailer; turning it off
	 * makes a DEFLATE engine ZLIB.
	 */
	public void setNoWrap(boolean noWrap) {
		if (noWrap)
			setFormat(0);
		else if (format == 0)
			setFormat(1);
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		if (level < 0 || level > 9)
			throw new ProtocolException(2, "The compression level " + level + " is invalid; it must be from 0 to 9.");
		this.level = level;
		if (deflater != null)
			deflater.setLevel(level);
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		if (format < 0 || format > 2)
			throw new ProtocolException(2, "The Enum value '" + format + "' is invalid.");
		if (started)
			throw new ProtocolException(3, "The format cannot change while data is being compressed.");
		this.format = format;
	}

	public void setSyncFlush(boolean syncFlush) {
		this.syncFlush = syncFlush;
	}

	public String getEncoding() {
		return "UTF-8";
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Compresses the data; what the compressor can give out yet is delivered at once, all of it
	 * when sync flush is set.
	 */
	public void setData(byte[] data) {
		this.data = data == null ? new byte[0] : data;
		if (initializing || this.data.length == 0)
			return;
		if (finished)
			throw new ProtocolException(3, "The compressed data is finished; reset the engine to compress more.");
		begin();
		crc.update(this.data);
		inputLength += this.data.length;
		deflater.setInput(this.data);
		drain(syncFlush ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH);
	}

	public boolean needsInput() {
		return deflater == null || deflater.needsInput();
	}

	/**
	 * The compressed output delivered since the last call.
	 */
	public byte[] getOutputBuffer() {
		byte[] result = output.toByteArray();
		output.reset();
		return result;
	}

	public void flush() {
		if (started && !finished)
			drain(Deflater.SYNC_FLUSH);
	}

	/**
	 * Ends the compressed data: the rest of the output and, for GZIP, the trailer.
	 */
	public void finish() {
		if (finished)
			return;
		begin();
		deflater.finish();
		while (!deflater.finished())
			drain(Deflater.NO_FLUSH);
		if (format == 2) {
			long value = crc.getValue();
			deliver(new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24),
				(byte)inputLength, (byte)(inputLength >> 8), (byte)(inputLength >> 16), (byte)(inputLength >> 24) });
		}
		finished = true;
	}

	public void reset() {
		if (deflater != null)
			deflater.reset();
		crc.reset();
		inputLength = 0;
		started = false;
		finished = false;
		output.reset();
	}

	public void end() {
		if (started)
			finish();
		dispose();
	}

	public void dispose() {
		if (deflater != null)
			deflater.end();
		deflater = null;
		crc.reset();
		inputLength = 0;
		started = false;
		finished = false;
	}

	/**
	 * The input text in the engine's encoding compressed as a whole in the current format, base64
	 * encoded; the streaming state is left as it is.
	 */
	public String compressToString(String input) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			OutputStream out = wrapOutput(buffer);
			out.write(ByteUtil.getBytes(input == null ? "" : input, getEncoding()));
			out.close();
		}
		catch (IOException e) {
			throw new ProtocolException(e, 1, "Cannot compress the data: " + e.getMessage());
		}
		return Base64.getEncoder().encodeToString(buffer.toByteArray());
	}

	/**
	 * A stream that compresses what is written to it into the wrapped stream.
	 */
	public OutputStream wrapOutput(OutputStream wrapped) {
		try {
			if (format == 2) {
				return new GZIPOutputStream(wrapped, syncFlush) {
					{
						def.setLevel(level);
					}
				};
			}
			return new DeflaterOutputStream(wrapped, new Deflater(level, format == 0), syncFlush);
		}
		catch (IOException e) {
			throw new ProtocolException(e, 1, "Cannot write the compressed stream: " + e.getMessage());
		}
	}

	/**
	 * A stream that reads the wrapped stream's compressed data as the original bytes.
	 */
	public InputStream wrapInput(InputStream wrapped) {
		try {
			if (format == 2)
				return new GZIPInputStream(wrapped);
			return new InflaterInputStream(wrapped, new Inflater(format == 0));
		}
		catch (IOException e) {
			throw new ProtocolException(e, 1, "Cannot read the compressed stream: " + e.getMessage());
		}
	}

	private void begin() {
		if (deflater == null)
			deflater = new Deflater(level, format != 1);
		if (!started) {
			started = true;
			if (format == 2)
				deliver(GZIP_HEADER.clone());
		}
	}

	private void drain(int flush) {
		byte[] chunk = new byte[8192];
		int count;
		while ((count = deflater.deflate(chunk, 0, chunk.length, flush)) > 0)
			deliver(ByteUtil.copyRange(chunk, 0, count));
	}

	private void deliver(byte[] bytes) {
		output.write(bytes, 0, bytes.length);
		if (events == null)
			return;
		if (rawOutput)
			events.onRaw(bytes);
		else
			events.onData(bytes);
	}
}
