/*
 * Shared byte and character sequences for line breaks and whitespace, plus the platform's file and
 * line separators and a short JDK version label, all fixed when the class is first loaded.
 */
package JalraTor;

import java.io.File;

public class LineConstants {

  public static final byte[] EMPTY_BYTES = new byte[0];
  public static final char[] EMPTY_CHARS = new char[0];
  public static final byte[] CR = new byte[]{(byte) 13};
  public static final byte[] LF = new byte[]{(byte) 10};
  public static final byte[] SPACE = new byte[]{(byte) 32};
  public static final byte[] TAB = new byte[]{(byte) 9};
  public static final byte[] CRLF = {(byte) 13, (byte) 10};
  public static final byte[] DOUBLE_CRLF = {(byte) 13, (byte) 10, (byte) 13, (byte) 10};
  public static final String FILE_SEPARATOR = File.separator;
  public static final String LINE_SEPARATOR = getLineSeparator();
  /**
   * Static fields initialize in textual order, so LINE_SEPARATOR must stay above this line or it
   * would still be null here.
   */
  public static final byte[] LINE_SEPARATOR_BYTES = ByteUtil.getBytes(LINE_SEPARATOR);
  // Environment stuff
  public static final String JDK_VERSION = getJdkVersion();

  public static String getLineSeparator() {

      // Falls back to CRLF when the property is unset.
      return System.getProperty("line.separator", "\r\n");
  }

  /**
   * Drops everything up to and including the first dot: "1.8.0" gives "JDK8.0" and the default
   * "1.1" gives "JDK1"; a version with no dot is kept whole.
   */
  public static String getJdkVersion() {
    String jdkVer = System.getProperty("java.version", "1.1");

    return "JDK" + jdkVer.substring(jdkVer.indexOf(".") + 1);
  }
}
