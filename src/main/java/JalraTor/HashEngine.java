package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes decoded data into encoded data and back in one of the formats: 1 Base64, 2 quoted
 * printable, 3 URL (percent) encoding, 8 hex, 14 Base64URL. convert, encode and decode take the
 * direction: 1 decodes the encoded data, 2 encodes the decoded data. With an input stream set,
 * encode() and decode() read the whole stream as their input and write the result to the output
 * stream.
 */
public class HashEngine {
	private final Object listener;
	private final Object owner;
	private int format = 1;
	private boolean strict;
	private boolean lenient;
	private boolean wrapLines = true;
	private int maxLineLength = 76;
	private byte[] decodedData = new byte[0];
	private byte[] encodedData = new byte[0];
	private InputStream inputStream;
	private OutputStream outputStream;

	public HashEngine(Object listener, Object owner) {
		this.listener = listener;
		this.owner = owner;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setMode(int format) {
		setFormat(format);
	}

	/**
	 * Base64 that is decoded strictly refuses any character outside its alphabet; otherwise such
	 * characters (line breaks among them) are skipped.
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	/**
	 * A lenient decoder keeps a broken quoted-printable or URL escape as it stands instead of
	 * failing.
	 */
	public void setLenient(boolean lenient) {
		this.lenient = lenient;
	}

	/**
	 * Base64 and quoted-printable output is broken into lines of at most maxLineLength
	 * characters unless wrapping is off.
	 */
	public void setWrapLines(boolean wrapLines) {
		this.wrapLines = wrapLines;
	}

	public void setMaxLineLength(int maxLineLength) {
		this.maxLineLength = maxLineLength;
	}

	public void setDecodedData(byte[] data) {
		setDecodedData(data, 0, data.length);
	}

	public void setDecodedData(byte[] data, int offset, int length) {
		this.decodedData = ByteUtil.copyRange(data, offset, length);
	}

	public void setInput(byte[] data) {
		setDecodedData(data);
	}

	public void setInput(InputStream input) {
		this.inputStream = input;
	}

	public void setOutput(OutputStream output) {
		this.outputStream = output;
	}

	public void setEncodedData(byte[] data) {
		setEncodedData(data, 0, data.length);
	}

	public void setEncodedData(byte[] data, int offset, int length) {
		this.encodedData = ByteUtil.copyRange(data, offset, length);
	}

	public byte[] getDecodedData() {
		return decodedData;
	}

	public byte[] getEncodedData() {
		return encodedData;
	}

	public byte[] getOutput() {
		return encodedData;
	}

	public void encode() {
		if (inputStream != null)
			decodedData = readAll(inputStream);
		convert(2);
		if (outputStream != null)
			writeAll(outputStream, encodedData);
	}

	public void decode() {
		if (inputStream != null)
			encodedData = readAll(inputStream);
		convert(1);
		if (outputStream != null)
			writeAll(outputStream, decodedData);
	}

	public void encode(int direction) {
		convert(direction);
	}

	public void decode(int direction) {
		convert(direction);
	}

	public void convert(int direction) {
		if (direction == 1)
			decodedData = decodeData(encodedData);
		else if (direction == 2)
			encodedData = encodeData(decodedData);
		else
			throw new ProtocolException(500, "Unsupported conversion direction: " + direction + ".");
	}

	private static byte[] readAll(InputStream input) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = input.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		catch (IOException ex) {
			throw new ProtocolException(104, "An I/O exception has occurred: " + ex.getMessage());
		}
		return out.toByteArray();
	}

	private static void writeAll(OutputStream output, byte[] data) {
		try {
			output.write(data);
			output.flush();
		}
		catch (IOException ex) {
			throw new ProtocolException(104, "An I/O exception has occurred: " + ex.getMessage());
		}
	}

	private byte[] encodeData(byte[] data) {
		switch (format) {
			case 1:
				return wrap(Base64.getEncoder().encode(data));
			case 2:
				return encodeQuotedPrintable(data);
			case 3:
				return encodeUrl(data);
			case 8:
				return ByteUtil.stringToBytes(toHex(data));
			case 14:
				return Base64.getUrlEncoder().withoutPadding().encode(data);
			default:
				throw new ProtocolException(500, "Unsupported encoding format: " + format + ".");
		}
	}

	private byte[] decodeData(byte[] data) {
		try {
			switch (format) {
				case 1:
					return strict ? Base64.getDecoder().decode(data) : Base64.getMimeDecoder().decode(data);
				case 2:
					return decodeEscapes(data, '=', false);
				case 3:
					return decodeEscapes(data, '%', true);
				case 8:
					return decodeHex(data);
				case 14:
					return Base64.getUrlDecoder().decode(stripPadding(data));
				default:
					throw new ProtocolException(500, "Unsupported encoding format: " + format + ".");
			}
		}
		catch (IllegalArgumentException ex) {
			throw new ProtocolException(501, "Invalid encoded data: " + ex.getMessage());
		}
	}

	private byte[] wrap(byte[] encoded) {
		if (!wrapLines || maxLineLength <= 0 || encoded.length <= maxLineLength)
			return encoded;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < encoded.length; i += maxLineLength) {
			if (i > 0) {
				out.write('\r');
				out.write('\n');
			}
			out.write(encoded, i, Math.min(maxLineLength, encoded.length - i));
		}
		return out.toByteArray();
	}

	/**
	 * Printable ASCII other than '=' stands as it is, and so do spaces and tabs that do not end a
	 * line; a soft line break ("=" CRLF) keeps lines within maxLineLength when wrapping.
	 */
	private byte[] encodeQuotedPrintable(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int lineLength = 0;
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			boolean lineEnd = i + 1 == data.length || data[i + 1] == '\r' || data[i + 1] == '\n';
			if (b == '\r' || b == '\n') {
				out.write(b);
				lineLength = 0;
				continue;
			}
			boolean plain = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !lineEnd);
			int width = plain ? 1 : 3;
			if (wrapLines && maxLineLength > 1 && lineLength + width > maxLineLength - 1) {
				out.write('=');
				out.write('\r');
				out.write('\n');
				lineLength = 0;
			}
			if (plain) {
				out.write(b);
			}
			else {
				out.write('=');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0x0F]);
			}
			lineLength += width;
		}
		return out.toByteArray();
	}

	/**
	 * Letters, digits and "-_.~" stand as they are; every other byte becomes %XX.
	 */
	private static byte[] encodeUrl(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte value : data) {
			int b = value & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~') {
				out.write(b);
			}
			else {
				out.write('%');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0x0F]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Undoes escapes of two hex digits after the marker; for quoted printable a marker before a
	 * line break is a soft break and goes, for URLs '+' is a space.
	 */
	private byte[] decodeEscapes(byte[] data, char marker, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b == marker) {
				if (!plusIsSpace && i + 1 < data.length && (data[i + 1] == '\r' || data[i + 1] == '\n')) {
					i += (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n') ? 2 : 1;
					continue;
				}
				int high = i + 1 < data.length ? Character.digit(data[i + 1], 16) : -1;
				int low = i + 2 < data.length ? Character.digit(data[i + 2], 16) : -1;
				if (high >= 0 && low >= 0) {
					out.write((high << 4) | low);
					i += 2;
					continue;
				}
				if (!lenient)
					throw new ProtocolException(501, "Invalid escape in the encoded data at offset " + i + ".");
				out.write(b);
			}
			else if (plusIsSpace && b == '+') {
				out.write(' ');
			}
			else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte value : data)
			sb.append((char)HEX[(value >> 4) & 0x0F]).append((char)HEX[value & 0x0F]);
		return sb.toString();
	}

	/**
	 * Whitespace between the digits is skipped; an odd count of digits is an error.
	 */
	private static byte[] decodeHex(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int high = -1;
		for (byte value : data) {
			if (Character.isWhitespace(value))
				continue;
			int digit = Character.digit(value, 16);
			if (digit < 0)
				throw new IllegalArgumentException("'" + (char)value + "' is not a hex digit");
			if (high < 0) {
				high = digit;
			}
			else {
				out.write((high << 4) | digit);
				high = -1;
			}
		}
		if (high >= 0)
			throw new IllegalArgumentException("odd number of hex digits");
		return out.toByteArray();
	}

	private static byte[] stripPadding(byte[] data) {
		int end = data.length;
		while (end > 0 && data[end - 1] == '=')
			end--;
		return ByteUtil.copyRange(data, 0, end);
	}
}
