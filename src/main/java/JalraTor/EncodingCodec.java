package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes decoded data into encoded data and back in one of the formats: 0 uuencode, 1 Base64,
 * 2 quoted printable, 3 URL (percent) encoding, 8 hex, 13 Base32, 14 Base64URL; 6 MD5, 7 SHA-1 and
 * 15 SHA-256 encode to the hex digest and cannot be decoded. convert, encode and decode take the
 * direction: 1 decodes the encoded data, 2 encodes the decoded data. With an input stream set,
 * encode() and decode() read the whole stream as their input and write the result to the output
 * stream.
 */
public class EncodingCodec {
	private final Object listener;
	private final Object owner;
	private int format = 1;
	private boolean strict;
	private boolean lenient;
	private boolean wrapLines = true;
	private int maxLineLength = 76;
	private byte[] decodedData = new byte[0];
	private byte[] encodedData = new byte[0];
	private String filename = "";
	private String headerText = "";
	private String charsetName = "";
	private String fileMode = "0644";
	private int bufferSize = 1;
	public InputStream input;
	public OutputStream output;
	public boolean closed;

	public EncodingCodec(Object listener, Object owner) {
		this.listener = listener;
		this.owner = owner;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setMode(int format) {
		setFormat(format);
	}

	public void setEncoding(int format) {
		setFormat(format);
	}

	public int getEncoding() {
		return format;
	}

	public int getEncodingId() {
		return format;
	}

	/**
	 * With strict set, encoded data is checked as decode() reads it (see setStrict).
	 */
	public void validateState(boolean strict) {
		setStrict(strict);
	}

	public boolean isLenient() {
		return lenient;
	}

	public int getLineLength() {
		return maxLineLength;
	}

	/**
	 * The name that uuencoded data carries in its "begin" line.
	 */
	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename == null ? "" : filename;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText == null ? "" : headerText;
	}

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName == null ? "" : charsetName;
	}

	/**
	 * The file mode of the uuencode "begin" line, such as "0755".
	 */
	public String getBoundary() {
		return fileMode;
	}

	public void setBoundary(String fileMode) {
		this.fileMode = fileMode == null ? "" : fileMode;
	}

	/**
	 * Streams are read in blocks of bufferSize times 8 KB.
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		if (bufferSize < 1)
			throw new ProtocolException(500, "The buffer size must be positive.");
		this.bufferSize = bufferSize;
	}

	public byte[] getBytes() {
		return decodedData;
	}

	public void setBytes(byte[] data) {
		decodedData = data == null ? new byte[0] : data;
	}

	public byte[] getEncodedBytes() {
		return encodedData;
	}

	public void setEncodedBytes(byte[] data) {
		encodedData = data == null ? new byte[0] : data;
	}

	public void setInputStream(InputStream input) {
		this.input = input;
	}

	public void setOutputStream(OutputStream output) {
		this.output = output;
	}

	public void toggleClosed() {
		closed = !closed;
	}

	/**
	 * Back to the state of a new codec, keeping the format.
	 */
	public void reset() {
		decodedData = new byte[0];
		encodedData = new byte[0];
		filename = "";
		headerText = "";
		fileMode = "0644";
		input = null;
		output = null;
	}

	/**
	 * Flushes the output stream and lets go of both streams.
	 */
	public void finish() {
		if (output != null) {
			try {
				output.flush();
			}
			catch (IOException ex) {
				throw new ProtocolException(104, "An I/O exception has occurred: " + ex.getMessage());
			}
		}
		input = null;
		output = null;
	}

	/**
	 * "Name=Value" sets one of the settings LineLength, WrapLines, Strict and Lenient and returns
	 * ""; "Name" alone returns its value.
	 */
	public String applyConfigProperty(String setting) {
		int equals = setting.indexOf('=');
		String name = (equals < 0 ? setting : setting.substring(0, equals)).trim();
		String value = equals < 0 ? null : setting.substring(equals + 1).trim();
		if (name.equalsIgnoreCase("LineLength")) {
			if (value == null)
				return String.valueOf(maxLineLength);
			setMaxLineLength(Integer.parseInt(value));
		}
		else if (name.equalsIgnoreCase("WrapLines")) {
			if (value == null)
				return String.valueOf(wrapLines);
			setWrapLines(Boolean.parseBoolean(value));
		}
		else if (name.equalsIgnoreCase("Strict")) {
			if (value == null)
				return String.valueOf(strict);
			setStrict(Boolean.parseBoolean(value));
		}
		else if (name.equalsIgnoreCase("Lenient")) {
			if (value == null)
				return String.valueOf(lenient);
			setLenient(Boolean.parseBoolean(value));
		}
		else {
			throw new ProtocolException(500, "Unknown configuration setting: " + name + ".");
		}
		return "";
	}

	public void encodeBase64() {
		setFormat(1);
		encode();
	}

	public void decodeBase64() {
		setFormat(1);
		decode();
	}

	public void encodeQuotedPrintable() {
		setFormat(2);
		encode();
	}

	public void decodeQuotedPrintable(boolean lenient) {
		setFormat(2);
		setLenient(lenient);
		decode();
	}

	/**
	 * beginMessage reads a uuencoded message from the input stream, and endMessage decodes it to
	 * the output stream.
	 */
	public void beginMessage() {
		setFormat(0);
		if (input != null)
			encodedData = readAll(input);
	}

	public void endMessage() {
		convert(1);
		if (output != null)
			writeAll(output, decodedData);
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
		this.input = input;
	}

	public void setOutput(OutputStream output) {
		this.output = output;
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
		if (input != null)
			decodedData = readAll(input);
		convert(2);
		if (output != null)
			writeAll(output, encodedData);
	}

	public void decode() {
		if (input != null)
			encodedData = readAll(input);
		convert(1);
		if (output != null)
			writeAll(output, decodedData);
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

	private byte[] readAll(InputStream input) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192 * bufferSize];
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
			case 0:
				return encodeUu(data);
			case 1:
				return wrap(Base64.getEncoder().encode(data));
			case 2:
				return encodeQuotedPrintable(data);
			case 3:
				return encodeUrl(data);
			case 8:
				return ByteUtil.stringToBytes(toHex(data));
			case 6:
				return ByteUtil.stringToBytes(toHex(digest("MD5", data)));
			case 7:
				return ByteUtil.stringToBytes(toHex(digest("SHA-1", data)));
			case 13:
				return encodeBase32(data);
			case 14:
				return Base64.getUrlEncoder().withoutPadding().encode(data);
			case 15:
				return ByteUtil.stringToBytes(toHex(digest("SHA-256", data)));
			default:
				throw new ProtocolException(500, "Unsupported encoding format: " + format + ".");
		}
	}

	private byte[] decodeData(byte[] data) {
		try {
			switch (format) {
				case 0:
					return decodeUu(data);
				case 1:
					return strict ? Base64.getDecoder().decode(data) : Base64.getMimeDecoder().decode(data);
				case 2:
					return decodeEscapes(data, '=', false);
				case 3:
					return decodeEscapes(data, '%', true);
				case 8:
					return decodeHex(data);
				case 13:
					return decodeBase32(data);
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

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return java.security.MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (java.security.NoSuchAlgorithmException ex) {
			throw new ProtocolException(500, "Unsupported hash algorithm: " + algorithm + ".");
		}
	}

	private static char uuChar(int value) {
		return value == 0 ? '`' : (char)(value + 32);
	}

	/**
	 * "begin", the file mode and name, lines of up to 45 bytes each led by its count, then "`"
	 * and "end".
	 */
	private byte[] encodeUu(byte[] data) {
		StringBuilder sb = new StringBuilder();
		sb.append("begin ").append(fileMode).append(' ').append(filename).append("\r\n");
		for (int start = 0; start < data.length; start += 45) {
			int count = Math.min(45, data.length - start);
			sb.append(uuChar(count));
			for (int i = start; i < start + count; i += 3) {
				int b0 = data[i] & 0xFF;
				int b1 = i + 1 < start + count ? data[i + 1] & 0xFF : 0;
				int b2 = i + 2 < start + count ? data[i + 2] & 0xFF : 0;
				sb.append(uuChar(b0 >> 2)).append(uuChar(((b0 << 4) | (b1 >> 4)) & 0x3F));
				sb.append(uuChar(((b1 << 2) | (b2 >> 6)) & 0x3F)).append(uuChar(b2 & 0x3F));
			}
			sb.append("\r\n");
		}
		sb.append("`\r\nend\r\n");
		return ByteUtil.stringToBytes(sb.toString());
	}

	/**
	 * Reads the file mode and name from the "begin" line; without one the whole text is the body.
	 */
	private byte[] decodeUu(byte[] data) {
		String[] lines = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r?\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int index = 0;
		while (index < lines.length && !lines[index].startsWith("begin "))
			index++;
		if (index < lines.length) {
			String[] header = lines[index].split(" ", 3);
			fileMode = header.length > 1 ? header[1] : "";
			filename = header.length > 2 ? header[2] : "";
			index++;
		}
		else {
			index = 0;
		}
		for (; index < lines.length && !lines[index].equals("end"); index++) {
			String line = lines[index];
			if (line.length() == 0)
				continue;
			int count = (line.charAt(0) - 32) & 0x3F;
			int[] group = new int[4];
			for (int pos = 1, written = 0; written < count; pos += 4) {
				for (int k = 0; k < 4; k++)
					group[k] = pos + k < line.length() ? (line.charAt(pos + k) - 32) & 0x3F : 0;
				int[] bytes = { (group[0] << 2) | (group[1] >> 4), ((group[1] << 4) | (group[2] >> 2)) & 0xFF, ((group[2] << 6) | group[3]) & 0xFF };
				for (int k = 0; k < 3 && written < count; k++, written++)
					out.write(bytes[k] & 0xFF);
			}
		}
		return out.toByteArray();
	}

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private static byte[] encodeBase32(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte value : data) {
			buffer = (buffer << 8) | (value & 0xFF);
			bits += 8;
			while (bits >= 5) {
				sb.append(BASE32.charAt((buffer >> (bits - 5)) & 0x1F));
				bits -= 5;
			}
		}
		if (bits > 0)
			sb.append(BASE32.charAt((buffer << (5 - bits)) & 0x1F));
		while (sb.length() % 8 != 0)
			sb.append('=');
		return ByteUtil.stringToBytes(sb.toString());
	}

	/**
	 * Padding and whitespace are skipped; case is ignored.
	 */
	private static byte[] decodeBase32(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (byte value : data) {
			if (value == '=' || Character.isWhitespace(value))
				continue;
			int digit = BASE32.indexOf(Character.toUpperCase((char)value));
			if (digit < 0)
				throw new IllegalArgumentException("'" + (char)value + "' is not a Base32 digit");
			buffer = (buffer << 5) | digit;
			bits += 5;
			if (bits >= 8) {
				out.write((buffer >> (bits - 8)) & 0xFF);
				bits -= 8;
			}
		}
		return out.toByteArray();
	}

	private static byte[] stripPadding(byte[] data) {
		int end = data.length;
		while (end > 0 && data[end - 1] == '=')
			end--;
		return ByteUtil.copyRange(data, 0, end);
	}
}
