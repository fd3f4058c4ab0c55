/*
 * Exposes an EncodingCodec through getters, setters and encode and decode calls, rethrowing each
 * ProtocolException from the codec as ChannelException. Plain data goes in through setBytes or
 * setText, encoded data through setEncodedBytes or setEncodedText, or either through streams. The
 * codec then encodes or decodes with the encoding chosen by id or by name. The converter passes
 * itself to the codec as the first constructor argument, and also as the context when none is
 * given. onStatus and accept forward to the listener when one is set.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps an EncodingCodec and turns its ProtocolException failures into unchecked
 * ChannelException, relaying codec status to an optional listener.
 */
public class EncodingConverter implements IntCallback {
	/**
	 * These ids match the names used by getEncodingName and setEncodingName; 0 is the codec's
	 * initial encoding.
	 */
	public final static int UUENCODE = 0;
	public final static int BASE_64 = 1;
	public final static int QP = 2;
	public final static int URL = 3;
	public final static int JIS = 4;
	public final static int YENCODE = 5;
	public final static int MD5HASH = 6;
	public final static int SHA1HASH = 7;
	public final static int HEX = 8;
	public final static int HTML = 9;
	public final static int HMAC = 10;
	public final static int UTF8 = 11;
    public final static int UTF7 = 12;
	public final static int BASE_32 = 13;	
	public final static int BASE_64URL = 14;	
	public final static int SHA256HASH = 15;
	public final static int PUNYCODE = 16;
	private EncodingCodec codec = null;
	private StatusListener listener = null;

	public EncodingConverter() {
		this(null);
	}

	public EncodingConverter(StatusListener listener) {
		this(listener, null);
	}

	public EncodingConverter(StatusListener listener, Object context) {
		this.listener = listener;
		try {
			// The codec is marked closed while its defaults are applied: encoding 0, boundary
			// "0755", buffer size 1, not lenient, and empty filename, header text and charset.
			codec = new EncodingCodec(this, (context == null) ? this : context);
			codec.closed = true;
			codec.validateState(false);
			codec.setFilename("");
			codec.setHeaderText("");
			codec.setCharsetName("");
			codec.setEncoding(0); // UUENCODE
			codec.setBoundary("0755");
			codec.setLenient(false);
			codec.setBufferSize(1);
		} catch (ProtocolException e) {
		}
		// A ProtocolException during setup is swallowed, and closed is set back to false in either
		// case.
		codec.closed = false;
	}

	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	public byte[] getBytes() {
		return codec.getBytes();
	}

	public void setBytes(byte[] value) {
		try {
			// The caller's array is cloned, so the caller can change its array afterwards without
			// affecting the codec's input; null is passed through as null.
			codec.setBytes((value != null) ? value.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setBytesRange(byte[] value, int offset, int length) {
		try {
			codec.setBytes(ByteUtil.copyRange(value, offset,
					length));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setText(String value) {
		try {
			// The text is turned into bytes using the value of codec.getEncoding(); setEncodedText
			// does the same.
			codec.setBytes(ByteUtil.encodeString(value, codec
					.getEncoding()));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getFilename() {
		return codec.getFilename();
	}

	public void setFilename(String value) {
		try {
			codec.setFilename(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public byte[] getEncodedBytes() {
		return codec.getEncodedBytes();
	}

	public void setEncodedBytes(byte[] value) {
		try {
			codec.setEncodedBytes((value != null) ? value
					.clone() : null);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setEncodedRange(byte[] value, int offset,
			int length) {
		try {
			codec.setEncodedBytes(ByteUtil.copyRange(value, offset,
					length));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setEncodedText(String value) {
		try {
			codec.setEncodedBytes(ByteUtil.encodeString(value, codec
					.getEncoding()));
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getHeaderText() {
		return codec.getHeaderText();
	}

	public void setHeaderText(String value) {
		try {
			codec.setHeaderText(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getLineLength() {
		return codec.getLineLength();
	}

	public String getCharsetName() {
		return codec.getCharsetName();
	}

	public void setCharsetName(String value) {
		try {
			codec.setCharsetName(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getEncoding() {
		// Returns the codec's numeric id, which getEncodingName maps to a name.
		return codec.getEncodingId();
	}

	public String getEncodingName() {
		try {
			int value = this.getEncoding();
			// Ids 0 to 16 map to their names; any other id raises ChannelException.
			switch (value) {
			case 0:
				return "UUENCODE";
			case 1:
				return "BASE_64";
			case 2:
				return "QP";
			case 3:
				return "URL";
			case 4:
				return "JIS";
			case 5:
				return "YENCODE";
			case 6:
				return "MD5HASH";
			case 7:
				return "SHA1HASH";
			case 8:
				return "HEX";
			case 9:
				return "HTML";
			case 10:
				return "HMAC";
			case 11:
				return "UTF8";
			case 12:
				return "UTF7";
			case 13:
				return "BASE_32";
			case 14:
				return "BASE_64URL";
			case 15:
				return "SHA256HASH";
			case 16:
				return "PUNYCODE";
			default:
				throw new ProtocolException("The Enum value '" + value
						+ "' is invalid.");
			}
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setEncoding(int value) {
		try {
			codec.setEncoding(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setEncodingName(String value) {
		try {
			// Names match case-insensitively, so "base_64" selects 1; a null or unknown name
			// raises ChannelException.
			if (value == null)
				throw new ProtocolException(
						"The Enum string value can't be null.");
			if (value.equalsIgnoreCase("UUENCODE"))
				this.setEncoding(0);
			else if (value.equalsIgnoreCase("BASE_64"))
				this.setEncoding(1);
			else if (value.equalsIgnoreCase("QP"))
				this.setEncoding(2);
			else if (value.equalsIgnoreCase("URL"))
				this.setEncoding(3);
			else if (value.equalsIgnoreCase("JIS"))
				this.setEncoding(4);
			else if (value.equalsIgnoreCase("YENCODE"))
				this.setEncoding(5);
			else if (value.equalsIgnoreCase("MD5HASH"))
				this.setEncoding(6);
			else if (value.equalsIgnoreCase("SHA1HASH"))
				this.setEncoding(7);
			else if (value.equalsIgnoreCase("HEX"))
				this.setEncoding(8);
			else if (value.equalsIgnoreCase("HTML"))
				this.setEncoding(9);
			else if (value.equalsIgnoreCase("HMAC"))
				this.setEncoding(10);
			else if (value.equalsIgnoreCase("UTF8"))
				this.setEncoding(11);
			else if (value.equalsIgnoreCase("UTF7"))
				this.setEncoding(12);
			else if (value.equalsIgnoreCase("BASE_32"))
				this.setEncoding(13);
			else if (value.equalsIgnoreCase("BASE_64URL"))
				this.setEncoding(14);
			else if (value.equalsIgnoreCase("SHA256HASH"))
				this.setEncoding(15);
			else if (value.equalsIgnoreCase("PUNYCODE"))
				this.setEncoding(16);
			else
				throw new ProtocolException("The Enum string value '"
						+ value + "' is invalid.");
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public String getBoundary() {
		return codec.getBoundary();
	}

	public void setBoundary(String value) {
		try {
			codec.setBoundary(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public boolean isLenient() {
		return codec.isLenient();
	}

	public void setLenient(boolean value) {
		try {
			codec.setLenient(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public int getBufferSize() {
		return codec.getBufferSize();
	}

	public void setBufferSize(int value) {
		try {
			codec.setBufferSize(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	/**
	 * Passes a configuration setting to the underlying codec and returns its result.
	 */
	public String transform(String value) {
		try {
			// Hands the raw string to the codec's applyConfigProperty and returns its result.
			return codec.applyConfigProperty(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void reset() {
		try {
			codec.reset();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void finish() {
		try {
			codec.finish();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void encode() {
		try {
			codec.encode();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void decode() {
		try {
			codec.decode();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setInputStream(InputStream value) {
		try {
			codec.setInputStream(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void setOutputStream(OutputStream value) {
		try {
			codec.setOutputStream(value);
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void close() {
		try {
			// Calls toggleClosed on the codec; does nothing when there is no codec.
			if (codec != null)
				codec.toggleClosed();
		} catch (ProtocolException e) {
			throw new ChannelException(e);
		}
	}

	public void onStatus(int statusCode, String statusMessage) {
		// Status messages are dropped when no listener is set.
		if (listener != null)
			listener.onStatus(statusCode, statusMessage);
	}

	@Override
	public void accept(int statusCode) {
		// The IntCallback form forwards only the code, to onStatusCode.
		if (listener != null)
			listener.onStatusCode(statusCode);
	}
}
