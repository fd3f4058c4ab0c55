/*
 * Groups static helpers for byte and text handling: format checks (hex, base64url, PEM, XML), hash
 * algorithm names, conversions through ByteUtil and EncodingCodec, and file and stream reads into
 * buffers. Every codec-based method creates a fresh EncodingCodec per call, so no state is shared
 * between calls.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil2 {
  public static int encodedLength(byte[] input, int offset, int length) {
    // Delegates directly to ByteUtil.readInt over the given range.
    return ByteUtil.readInt(input, offset, length);
  }

  public static boolean isEmpty(byte[] data) {
    return data == null || data.length == 0;
  }

  public static void writeInteger(TextBuffer buffer, int sizeBits) {
    // The random bytes come from CryptoFacade.randomBytes with sizeBits passed unchanged, and are
    // appended rather than replacing the buffer's contents.
    byte[] integer = CryptoFacade.randomBytes(sizeBits);
    buffer.append(integer);
  }

  public static void trimLeadingZeros(TextBuffer buffer) {
    // Removes zero characters from the front one at a time; a buffer made only of zeros ends up
    // empty.
    while (buffer.length() > 0 && buffer.charAt(0) == 0) {
      buffer.removeLeading(1);
    }
  }

  public static void checkFipsSupported(String string) {
    // Depends on the static FIPS flag in SettingsBase, so the check follows the current global
    // setting at call time.
    if (SettingsBase.useFipsCompliantApi) {
      throw new ProtocolException(501,
          string + " is not supported in FIPS mode.");
    }
  }

  public static boolean fileExists(String filename) {
    return new File(filename).exists();
  }

  /**
   * Maps the numeric algorithm codes to names, for example 2 to "SHA256". Unknown codes give an
   * empty string rather than an error.
   */
  public static String hashAlgorithmName(int hashAlgorithm) {
    switch (hashAlgorithm) {
    case 0:
      return "SHA1";
    case 1:
      return "SHA224";
    case 2:
      return "SHA256";
    case 3:
      return "SHA384";
    case 4:
      return "SHA512";
    case 5:
      return "RIPEMD160";
    case 6:
      return "MD2";
    case 7:
      return "MD5";
    case 8:
      return "MD5SHA1";
    }
    return "";
  }

  public static void writeEncodedBytes(byte[] inputBytes, int count,
      TextBuffer buffer) {
    // The first count bytes are formatted as hex and replace the buffer's contents instead of
    // being appended.
    String m = ByteUtil.toText(ByteUtil.formatHex(ByteUtil.MODE_HEX, inputBytes, 0, count, false));
    buffer.set(m);
  }

  public static boolean isAlphanumeric(char c) {
    // Only ASCII letters and digits count; accented letters and other Unicode characters return
    // false.
    if (!(c >= 'a' && c <= 'z'))
      if (!(c >= 'A' && c <= 'Z'))
        if (!(c >= '0' && c <= '9'))
          return false;
    return true;
  }

  public static void writeHexDecoded(String string, TextBuffer buffer) {
    // An odd-length string is skipped silently, leaving the buffer unchanged; otherwise the
    // string's bytes are converted through ByteUtil and appended.
    if ((string.length() % 2) != 0)
      return;
    byte[] bytes = ByteUtil.toBytes(string);
    buffer.append(ByteUtil.toText(8, bytes));
  }

  public static boolean isHexString(String string) {
    // An odd length fails at once, while an empty string returns true.
    if ((string.length() % 2) != 0)
      return false;
    int n = string.length();
    for (int i = 0; i < n; i++) {
      char c = string.charAt(i);
      boolean isError = false;
      // Non-ASCII letters and digits pass isAlphabetic or isDigit, so the explicit ranges are what
      // reject them.
      if (Character.isAlphabetic(c)) {
        if ((c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
          isError = true;
      } else if (Character.isDigit(c)) {
        if (c < '0' || c > '9')
          isError = true;
      } else {
        isError = true;
      }
      if (isError)
        return false;
    }
    return true;
  }

  public static boolean isNotPem(String pem) {
    TextBuffer b = new TextBuffer();
    b.set(pem);
    b.trimLeft();
    b.trimRight();
    // Leading and trailing whitespace are removed first, so indented PEM text is still recognised.
    boolean status = b.startsWith("-----BEGIN");
    return status ? false : true;
  }

  /**
   * Text whose first character after leading whitespace opens an element, such as
   * "<RSAKeyValue>".
   */
  public static boolean isXml(String text) {
    TextBuffer b = new TextBuffer();
    b.set(text);
    b.trimLeft();
    // Only leading whitespace is trimmed, and only the first character is checked; the rest of the
    // text is not parsed.
    return b.startsWith("<");
  }

  /**
   * Two nulls are equal; a null and a string are not.
   */
  public static boolean equalsIgnoreCase(String first, String second) {
    return first == null ? second == null : first.equalsIgnoreCase(second);
  }

  public static void writeBytes(byte[] inputBytes, int offset, int count,
      TextBuffer buffer) {
    buffer.append(ByteUtil.toText(8, inputBytes, offset, count));
  }

  public static void writeBase64Text(String string, TextBuffer buffer) {
    byte[] inputBytes = ByteUtil.toBytes(string);
    writeFormatted(inputBytes, 0, inputBytes.length, buffer);
  }

  public static void writeFormatted(byte[] inputBytes, int offset, int count,
      TextBuffer buffer) {
    // An exception from convert is caught and ignored, and whatever encoded data the engine then
    // holds is appended.
    EncodingCodec engine = new EncodingCodec(null, new Object());
    engine.setStrict(false);
    engine.setLenient(false);
    engine.setDecodedData(inputBytes, offset, count);
    engine.setFormat(14);
    try {
      engine.convert(2);
    } catch (ProtocolException e) {
      /* ignore */}
    buffer.append(engine.getEncodedData());
  }

  public static void writeBase64Url(String string, TextBuffer buffer) {
    byte[] inputBytes = ByteUtil.toBytes(string);
    // Uses the same codec format code, 14, that toEncodingFormat assigns to format 3.
    writeEncodedFormat(inputBytes, 0, inputBytes.length, 14, buffer);
  }

  public static void writeValidatedBase64Url(String string, TextBuffer buffer) {
    // Validation runs first, so invalid input throws error 502 instead of reaching the codec.
    if (!isBase64UrlString(string))
      throw new ProtocolException(502,
          "Invalid character in base64url string.");
    writeBase64Url(string, buffer);
  }

  public static void writeEncodedFormat(byte[] inputBytes, int offset,
      int count, int format, TextBuffer buffer) {
    EncodingCodec engine = new EncodingCodec(null, new Object());
    engine.setEncodedData(inputBytes, offset, count);
    engine.setFormat(format);
    try {
      // As in writeFormatted, a conversion error is swallowed and the engine's decoded data is
      // appended as it stands.
      engine.convert(1);
    } catch (ProtocolException e) {
      /* ignore */}
    buffer.append(engine.getDecodedData());
  }

  public static boolean isBase64UrlString(String string) {
    // A null or empty string counts as valid. Padding '=' is rejected, since only letters, digits,
    // '-' and '_' are allowed.
    int n = string != null ? string.length() : 0;
    for (int i = 0; i < n; i++) {
      char c = string.charAt(i);
      if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')
          && !(c >= '0' && c <= '9') && c != '-' && c != '_')
        return false;
    }
    return true;
  }

  // Maps an encoding format to the EncodingCodec format code, -1 if unsupported
  private static int toEncodingFormat(int format) {
    // For example, format 3 maps to codec code 14, and format 0 or 4 maps to -1.
    if (format == 1)
      return 1;
    else if (format == 2)
      return 8;
    else if (format == 3)
      return 14;
    else
      return -1;
  }

  public static void convertEncoding(BinaryBuffer input, int format,
      BinaryBuffer output) {
    byte[] encoded = encodeBytes(format, input.getBytes(), 0, input.length());
    output.insertBytes(encoded);
  }

  public static byte[] encodeBytes(int format, byte[] rawData, int offset,
      int length) {
    // Format 0 returns a copy of the range without using the codec; any other format outside 1 to
    // 3 throws error 500.
    if (format == 0)
      return ByteUtil.copyRange(rawData, offset, length);
    int encodingFormat = toEncodingFormat(format);
    if (encodingFormat == -1)
      throw new ProtocolException(500, "Unsupported encoding format.");
    EncodingCodec engine = new EncodingCodec(null, new Object());
    engine.setEncodedData(rawData, offset, length);
    engine.setFormat(encodingFormat);
    // Unlike the write methods, a conversion error here propagates to the caller.
    engine.convert(1);
    return engine.getDecodedData();
  }

  public static byte[] encodeBytesDer(int format, byte[] rawData, int offset,
      int length) {
    if (format == 0)
      return ByteUtil.copyRange(rawData, offset, length);
    int encodingFormat = toEncodingFormat(format);
    if (encodingFormat == -1)
      throw new ProtocolException(500, "Unsupported encoding format.");
    EncodingCodec engine = new EncodingCodec(null, new Object());
    // Lenient mode is enabled here only; the data goes in as decoded data and comes out as encoded
    // data, the reverse of encodeBytes.
    engine.setLenient(true);
    engine.setDecodedData(rawData, offset, length);
    engine.setFormat(encodingFormat);
    engine.convert(2);
    return engine.getEncodedData();
  }

  public static long fileLength(String fileName) {
    // java.io.File.length returns 0 for a missing file, so a missing file cannot be told apart
    // from an empty one here.
    return new File(fileName).length();
  }

  public static void readStreamInto(InputStream stream, TextBuffer buffer)
      throws ProtocolException {
    byte[] bytes = new byte[256 * 1024];
    int len = 0;
    try {
      // Reads in 256 KiB chunks until read returns 0 or -1, appending only the bytes actually
      // read.
      while ((len = stream.read(bytes)) > 0)
        buffer.append(bytes, len);
    } catch (IOException e) {
      throw new ProtocolException(104,
          "An I/O exception has occurred: " + ProtocolException.messageOf(e));
    }
  }
}
