/*
 * Shared character, byte and string constants for line endings, spaces and separators, plus values
 * read from system properties when the class initializes.
 */
package JalraTor;

import java.io.File;

/** String and byte sequence related constants. */

public class Constants
{
public static final byte[] EMPTY_BYTES = new byte[0];
public static final char[] EMPTY_CHARS = new char[0];
public static final String EMPTY_STRING ="";

public static final char CR_CHAR      = '\r';
public static final char LF_CHAR      = '\n';
public static final char SP_CHAR      = ' ';
public static final char TAB_CHAR     = '\t';
public static final char COLON_CHAR   = ':';

/**
 * Casting these ASCII chars gives single bytes, so each byte array below matches its char
 * constant.
 */
public static final byte CR_BYTE      = (byte)CR_CHAR;
public static final byte LF_BYTE      = (byte)LF_CHAR;
public static final byte SP_BYTE      = (byte)SP_CHAR;
public static final byte TAB_BYTE     = (byte)TAB_CHAR;
public static final byte COLON_BYTE   = (byte)COLON_CHAR;

public static final String CR_STRING    = String.valueOf(CR_CHAR);
public static final String LF_STRING    = String.valueOf(LF_CHAR);
public static final String COLON_STRING = String.valueOf(COLON_CHAR);
public static final String CRLF_STRING  = CR_STRING+LF_STRING;

public static final byte[] CR_BYTES   = new byte[]{CR_BYTE};
public static final byte[] LF_BYTES   = new byte[]{LF_BYTE};
public static final byte[] SP_BYTES   = new byte[]{SP_BYTE};
public static final byte[] TAB_BYTES  = new byte[]{TAB_BYTE};
public static final byte[] CRLF_BYTES = new byte[]{CR_BYTE,LF_BYTE};
public static final byte[] CRLF_CRLF_BYTES = new byte[]{CR_BYTE,LF_BYTE,CR_BYTE,LF_BYTE};
  
public static String getPlatformName()
  {
  return "Java";
  }

  
/**
 * Returns the system line separator, or CRLF if the "line.separator"
 * property is not set.
 */
public static String getLineSeparator()
  {
  return System.getProperty("line.separator", CRLF_STRING);
  }
  
  
/**
 * The system file separator.
 */
public static final String FILE_SEPARATOR = File.separator;
  
/**
 * Returns "JDK" followed by the "java.version" property after its first dot.
 */
public static String getJdkVersion()
  {
  String version=System.getProperty("java.version","1.1");
  // A value "a.b.c" gives "JDKb.c". With no dot, indexOf returns -1 and the whole value follows
  // "JDK", and the default 1.1 gives "JDK1".
  return "JDK"+version.substring(version.indexOf(".")+1);
  }

/**
 * This is initialized after CRLF_STRING, which getLineSeparator uses as the fallback. Declared
 * above that field, it would get a null fallback, since CRLF_STRING is not a compile-time
 * constant.
 */
public static final String LINE_SEPARATOR = getLineSeparator();

/**
 * Encoded once at class load, after LINE_SEPARATOR is set.
 */
public static final byte[] LINE_SEPARATOR_BYTES = ByteCodec.toBytes(LINE_SEPARATOR);

public static final String JDK_VERSION = getJdkVersion();


} // end of class Constants
