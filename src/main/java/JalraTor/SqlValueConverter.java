/*
 * Converts column values and type codes between Java objects and typed native buffers, through
 * static helpers only. On the read side getAs calls getAsObject, which reads the Pointer according
 * to its own type code, and then convertValue, which branches on the boxed value's runtime class
 * and hands it to a convert helper for the requested class. On the write side setAsObject branches
 * on the Pointer's type code and calls a setAs helper that coerces the value and, for strings and
 * bytes, checks it against the buffer size. The type-code tables are pure switches with no state,
 * and the stream readers pull a whole stream into memory. The only shared state is
 * TIMESTAMP_FORMAT, which is used under a lock in formatDate; parseTimeMillis builds its own
 * formatter on each call.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.Pointer;
import cdata.jdbc.jdbcodbc.TypeConversionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds no instance state; the no-argument constructor exists, but every conversion is a static
 * call.
 */
public class SqlValueConverter {
   /**
    * DEFAULT_BUFFER_SIZE and COPY_BUFFER_SIZE equal the 10240-element chunk that readBytes and
    * readString use, though those methods write the number as a literal.
    */
   public static final int LARGE_BUFFER_SIZE = 20480;
   public static final int DEFAULT_BUFFER_SIZE = 10240;

   static final int COPY_BUFFER_SIZE = 10240;
   /**
    * A single shared instance: SimpleDateFormat keeps mutable state while it formats, so the only
    * use here is inside formatDate, under a lock on this object.
    */
   private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   public SqlValueConverter() {
   }

   /**
    * Builds the text and passes it to the sink in one doLog call. Arguments follow ": " and are
    * separated by ", ", and String arguments are wrapped in double quotes, so the message Bind
    * with arguments "id" and 7 becomes Bind: "id", 7. A null element is appended unquoted as null,
    * and null or empty varargs leave the message unchanged.
    */
   public static void log(LogSink logger, int level, String message, Object... args) {
      StringBuilder buffer = new StringBuilder(message);
      if (args != null && args.length > 0) {
         buffer.append(": ");

         for(int i = 0; i < args.length; ++i) {
            if (args[i] instanceof String) {
               buffer.append('"').append(args[i]).append('"');
            } else {
               buffer.append(args[i]);
            }

            // The separator goes after each argument except the last.
            if (i != args.length - 1) {
               buffer.append(", ");
            }
         }
      }

      logger.doLog(level, buffer.toString());
   }

   public static byte[] readBytes(InputStream stream) throws IOException {
      return readBytesChunked(stream, 10240);
   }

   /**
    * Reads to end of stream into a growing array; the caller keeps the stream and must close it.
    * chunkSize only sizes the scratch buffer and does not cap the total: a 25000-byte stream read
    * with chunk 10240 takes reads of up to 10240, 10240 and 4760 bytes.
    */
   public static byte[] readBytesChunked(InputStream stream, int chunkSize) throws IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[chunkSize];

      int amount;
      do {
         // The scratch buffer is reused on every pass, so only the first amount bytes of each read
         // are copied out.
         amount = stream.read(buffer);
         if (amount > 0) {
            output.write(buffer, 0, amount);
         }
      } while(amount != -1);

      return output.toByteArray();
   }

   // Reads a binary column either from its bound buffer or from its stream, truncated to the reported length if any.
   public static byte[] getBinaryValue(BindingAccessor binding, int colNum, String colName) throws SQLException {
      // A non-null colName takes precedence over colNum, and the stream lookup below makes the
      // same choice, so buffer and stream refer to the same column.
      NativeBinding native2 = colName != null ? binding.getBinding(colName) : binding.getBinding(colNum);
      if (binding.isNull(native2)) {
         return null;
      } else {
         // The auxiliary pointer holds the reported length; -1 means no length was reported, and
         // then no truncation happens.
         int len = native2.getAuxPointer() != null ? native2.getAuxPointer().getAsInt() : -1;
         byte[] ok = null;
         // The bound buffer is read only when isWasNull is false and a data pointer exists;
         // otherwise the whole value comes from the column's binary stream.
         if (!native2.isWasNull() && native2.getPointer() != null) {
            ok = native2.getAs(byte[].class, binding.getCharset());
         } else {
            InputStream stream = colName != null ? binding.getBinaryStream(colName) : binding.getBinaryStream(colNum);

            try {
               ok = readBytes(stream);
            } catch (DataIOException e) {
               // the value stays null
            } catch (IOException e) {
               // Other I/O failures are printed and rethrown as an SQLException wrapping the
               // cause; the finally block below still runs first.
               e.printStackTrace();
               throw new SQLException(e);
            } finally {
               try {
                  // Closing is tried on every path, including after a failure; a failed close is
                  // only printed, so it never replaces the read result or the SQLException.
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         }

         // Arrays.copyOf cuts or pads to len: with 10 bytes read, len 4 gives the first 4 bytes,
         // and len 12 gives the 10 bytes followed by two zero bytes. A null result from the
         // DataIOException path comes back as null.
         return len >= 0 && ok != null ? Arrays.copyOf(ok, len) : ok;
      }
   }

   /**
    * Collects every character until a read returns 0 or -1 and allocates a fresh 10240-char buffer
    * on each pass; the caller closes the reader. For reads of 10240, 300 and then -1 characters,
    * the result holds 10540 characters.
    */
   public static String readString(Reader stream) throws IOException {
      StringBuilder sb = new StringBuilder();

      char[] chars;
      int amount;
      do {
         chars = new char[10240];
         amount = stream.read(chars);
         if (amount > 0) {
            sb.append(chars, 0, amount);
         }
      } while(amount > 0);

      return sb.toString();
   }

   /**
    * Reduces a nullability value to three outcomes: 0 and 1 are kept, and any other value, such as
    * -1 or 5, becomes 2.
    */
   public static int normalizeNullable(int value) {
      switch(value) {
      case 0:
         return 0;
      case 1:
         return 1;
      default:
         return 2;
      }
   }

   // Maps a JDBC type to the native type code; integer types pick a signed or unsigned variant by the flag.
   public static short toOdbcType(int jdbcType, int nullable, long maxsize) {
      // maxsize is read only by the two numeric cases, and nullable only by the four integer
      // cases.
      switch(jdbcType) {
      case -155:
         return 11;
      case -154:
         return 92;
      case -10:
         return -8;
      case -9:
         return -8;
      case -8:
         return -8;
      case -7:
         return -7;
      case -6:
         // nullable 1 gives -26, 0 gives -28, and any other value falls back to -6.
         if (nullable == 1) {
            return -26;
         } else {
            if (nullable == 0) {
               return -28;
            }

            return -6;
         }
      case -5:
         // The fallback for values other than 0 and 1 here is -25, the same code nullable 1 gives.
         // The -6, 4 and 5 cases fall back to their own input code instead.
         if (nullable == 1) {
            return -25;
         } else {
            if (nullable == 0) {
               return -27;
            }

            return -25;
         }
      case -4:
         return -2;
      case -3:
         return -2;
      case -2:
         return -2;
      case -1:
         return 1;
      case 1:
         return 1;
      case 2:
         // A maxsize of 3 or more gives code 2; a smaller one, such as 2, gives code 1, the same
         // code the character types get.
         return (short)(maxsize >= 3L ? 2 : 1);
      case 3:
         return (short)(maxsize >= 3L ? 2 : 1);
      case 4:
         if (nullable == 1) {
            return -16;
         } else {
            if (nullable == 0) {
               return -18;
            }

            return 4;
         }
      case 5:
         if (nullable == 1) {
            return -15;
         } else {
            if (nullable == 0) {
               return -17;
            }

            return 5;
         }
      case 6:
         return 8;
      case 7:
         return 8;
      case 8:
         return 8;
      case 9:
         return 93;
      case 10:
         return 92;
      case 11:
         return 11;
      case 12:
         return 1;
      case 91:
         return 91;
      case 92:
         return 92;
      case 93:
         // 93 maps to 11 and 9 maps to 93, while 91 and 92 keep their values.
         return 11;
      default:
         // Any code not listed, 16 among them, gives 1.
         return 1;
      }
   }

   // Maps a driver-reported type to a java.sql.Types value; unknown types become VARCHAR or OTHER.
   public static int mapJdbcType(int sqlType, boolean jdbcOdbc) {
      // Codes 9, 10 and 11 and their counterparts 91, 92 and 93 all come out as 91, 92 and 93, so
      // both families of date codes leave in one form; -155 and -154 also join that form as 93 and
      // 92.
      switch(sqlType) {
      case -155:
         return 93;
      case -154:
         return 92;
      // -97, -96 and -95 map like -10, -9 and -8, giving -1, 12 and 1.
      case -97:
         return -1;
      case -96:
         return 12;
      case -95:
         return 1;
      case -10:
         return -1;
      case -9:
         return 12;
      case -8:
         return 1;
      case -7:
         return -7;
      case -6:
         return -6;
      case -5:
         return -5;
      case -4:
         return -4;
      case -3:
         return -3;
      case -2:
         return -2;
      case -1:
         return -1;
      case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      case 5:
         return 5;
      case 6:
         return 6;
      case 7:
         return 7;
      case 8:
         return 8;
      case 9:
         return 91;
      case 10:
         return 92;
      case 11:
         return 93;
      case 12:
         return 12;
      case 91:
         return 91;
      case 92:
         return 92;
      case 93:
         return 93;
      default:
         // An unlisted code such as 2004 gives 12 when jdbcOdbc is true and 1111 when it is false.
         if (jdbcOdbc) {
            return 12;
         }

         return 1111;
      }
   }

   /**
    * Returns a fixed width for each type code. -1 comes back for -8, -2, 1, 6, 12 and any code not
    * listed. The signed and unsigned integer codes from toOdbcType share their base type's width:
    * -28 and -26 get 4 like -6, -27 and -25 get 21, -18 and -16 get 11 like 4, and -17 and -15 get
    * 6 like 5.
    */
   public static short getPrecision(short type) {
      switch(type) {
      case -28:
         return 4;
      case -27:
         return 21;
      case -26:
         return 4;
      case -25:
         return 21;
      case -18:
         return 11;
      case -17:
         return 6;
      case -16:
         return 11;
      case -15:
         return 6;
      case -8:
         return -1;
      case -7:
         return 1;
      case -6:
         return 4;
      case -2:
         return -1;
      case 1:
         return -1;
      case 2:
         return 50;
      case 4:
         return 11;
      case 5:
         return 6;
      case 6:
         return -1;
      case 7:
         return 16;
      case 8:
         return 16;
      case 9:
         return 11;
      case 10:
         return 15;
      case 11:
         return 25;
      case 12:
         return -1;
      case 91:
         return 11;
      case 92:
         return 15;
      case 93:
         return 25;
      default:
         return -1;
      }
   }

   /**
    * Returns a fully qualified class name as text. -5 gives BigInteger; -6, 4 and 5 all give
    * Integer; 6, 7 and 8 give Double; both -7 and 16 give Boolean. Unknown codes give
    * java.lang.Object.
    */
   public static String getJavaClassName(int dataType) {
      switch(dataType) {
      case -7:
         return "java.lang.Boolean";
      case -6:
         return "java.lang.Integer";
      case -5:
         return "java.math.BigInteger";
      case -4:
         return "java.lang.String";
      case -3:
         return "java.lang.String";
      case -2:
         return "java.lang.String";
      case -1:
         return "java.lang.String";
      case 1:
         return "java.lang.String";
      case 2:
         return "java.math.BigDecimal";
      case 3:
         return "java.math.BigDecimal";
      case 4:
         return "java.lang.Integer";
      case 5:
         return "java.lang.Integer";
      case 6:
         return "java.lang.Double";
      case 7:
         return "java.lang.Double";
      case 8:
         return "java.lang.Double";
      case 12:
         return "java.lang.String";
      case 16:
         return "java.lang.Boolean";
      case 91:
         return "java.sql.Date";
      case 92:
         return "java.sql.Time";
      case 93:
         return "java.sql.Timestamp";
      default:
         return "java.lang.Object";
      }
   }

   /**
    * Turns 91, 92 and 93 into 9, 10 and 11 and returns any other value unchanged, so 93 gives 11
    * and 4 gives 4. getAsObject and setAsObject accept both forms of each date code, so either one
    * dispatches the same way.
    */
   public static int normalizeDateType(int type) {
      switch(type) {
      case 91:
         return 9;
      case 92:
         return 10;
      case 93:
         return 11;
      default:
         return type;
      }
   }

   /**
    * Groups related codes under one representative: -7, -6, 4 and 5 give -16; -4, -3, -2 and 2004
    * give -2; -1, 1 and 12 give 1; 2 and 3 give 2; 6, 7 and 8 give 8; -5 gives -25. 91, 92 and 93
    * keep their value. Any other code, such as 9 or 16, gives 0.
    */
   public static int getBaseType(int type) {
      switch(type) {
      case -7:
         return -16;
      case -6:
         return -16;
      case -5:
         return -25;
      case -4:
         return -2;
      case -3:
         return -2;
      case -2:
         return -2;
      case -1:
         return 1;
      case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 2;
      case 4:
         return -16;
      case 5:
         return -16;
      case 6:
         return 8;
      case 7:
         return 8;
      case 8:
         return 8;
      case 12:
         return 1;
      case 91:
         return 91;
      case 92:
         return 92;
      case 93:
         return 93;
      case 2004:
         return -2;
      default:
         return 0;
      }
   }

   /**
    * The binary and character code sets share no value, so the result is simply membership in
    * their union.
    */
   public static boolean isCharOrBinaryType(int jdbcType) {
      return isCharType(jdbcType) || isBinaryType(jdbcType);
   }

   public static boolean isBinaryType(int type) {
      return type == -3 || type == -2 || type == -4 || type == -98 || type == -99;
   }

   public static boolean isCharType(int type) {
      return type == 1 || type == -8 || type == 12 || type == -9 || type == -1 || type == -10 || type == -95 || type == -96 || type == -97;
   }

   /**
    * Each code accepted here is also accepted by isCharType. isCharType adds exactly 1, 12 and -1,
    * which is the set isVarcharType checks.
    */
   public static boolean isNationalCharType(int type) {
      return type == -8 || type == -9 || type == -10 || type == -95 || type == -96 || type == -97;
   }

   public static boolean isVarcharType(int type) {
      return type == 1 || type == 12 || type == -1;
   }

   /**
    * Reads the buffer according to the pointer's own type code, not a type chosen by the caller. A
    * null pointer gives null. The charset is used only for the string codes -8 and 1. Codes 9 and
    * 91 share the date reader, 10, 92 and 16384 share the time reader, and 11 and 93 share the
    * timestamp reader. Any other code throws TypeConversionException.
    */
   public static Object getAsObject(Pointer p, Charset charset) {
      Object ret;
      if (p == null) {
         ret = null;
      } else {
         switch(p.getType()) {
         case -28:
            ret = p.getAsShort();
            break;
         case -27:
            ret = p.getAsLong();
            break;
         case -26:
            ret = p.getAsByte();
            break;
         case -25:
            ret = p.getAsLong();
            break;
         case -18:
            ret = p.getAsLong();
            break;
         case -17:
            ret = p.getAsInt();
            break;
         case -16:
            ret = p.getAsInt();
            break;
         case -15:
            ret = p.getAsShort();
            break;
         case -8:
         case 1:
            ret = p.getAsString(charset);
            break;
         case -7:
            ret = p.getAsBoolean();
            break;
         case -6:
            ret = p.getAsByte();
            break;
         case -2:
            ret = p.getAsArray();
            break;
         case 2:
            ret = p.getAsBigDecimal();
            break;
         case 4:
            ret = p.getAsInt();
            break;
         case 7:
            ret = p.getAsFloat();
            break;
         case 8:
            ret = p.getAsDouble();
            break;
         case 9:
         case 91:
            ret = p.getAsDate();
            break;
         case 10:
         case 92:
         case 16384:
            ret = p.getAsTime();
            break;
         case 11:
         case 93:
            ret = p.getAsTimestamp();
            break;
         default:
            throw new TypeConversionException("getAsObject failed for sqlType: " + p.getType());
         }
      }

      return ret;
   }

   /**
    * Writes value into the buffer through a helper chosen by the pointer's type code, grouped as
    * in getAsObject. A null pointer throws InvalidParameterException. value must be non-null,
    * because each helper starts with value.getClass(). -25, -27 and -18 all go to setAsLong and
    * -17, -16 and 4 to setAsInt, so the signed and unsigned variants share one writer.
    */
   public static void setAsObject(Pointer p, Object value, Charset charset) {
      if (p == null) {
         throw new InvalidParameterException();
      } else {
         switch(p.getType()) {
         case -28:
            setAsShort(p, value);
            break;
         case -27:
            setAsLong(p, value);
            break;
         case -26:
            setAsByte(p, value);
            break;
         case -25:
            setAsLong(p, value);
            break;
         case -18:
            setAsLong(p, value);
            break;
         case -17:
            setAsInt(p, value);
            break;
         case -16:
            setAsInt(p, value);
            break;
         case -15:
            setAsShort(p, value);
            break;
         case -8:
         case 1:
            setAsString(p, value, charset);
            break;
         case -7:
            setAsBoolean(p, value);
            break;
         case -6:
            setAsByte(p, value);
            break;
         case -2:
            setAsBytes(p, value);
            break;
         case 2:
            setAsBigDecimal(p, value);
            break;
         case 4:
            setAsInt(p, value);
            break;
         case 7:
            setAsFloat(p, value);
            break;
         case 8:
            setAsDouble(p, value);
            break;
         case 9:
         case 91:
            setAsDate(p, value);
            break;
         case 10:
         case 92:
         case 16384:
            setAsTime(p, value);
            break;
         case 11:
         case 93:
            setAsTimestamp(p, value);
            break;
         default:
            throw new TypeConversionException("getAsObject failed for sqlType: " + p.getType());
         }

      }
   }

   /**
    * Class checks are exact: only Time, Timestamp, java.util.Date, java.sql.Date and String are
    * accepted, and a subclass of any of them throws. Values other than Time become a Time built
    * from their full epoch milliseconds, date part included.
    */
   private static void setAsTime(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      if (value.getClass() == Time.class) {
         p.setAsTime((Time)value);
      } else {
         long millis;
         if (cls == Timestamp.class) {
            millis = ((Timestamp)value).getTime();
            p.setAsTime(new Time(millis));
         } else if (cls == Date.class) {
            millis = ((Date)value).getTime();
            p.setAsTime(new Time(millis));
         } else if (cls == java.sql.Date.class) {
            // java.sql.Date extends java.util.Date, so casting to Date reads the same getTime.
            millis = ((Date)value).getTime();
            p.setAsTime(new Time(millis));
         } else {
            if (cls != String.class) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + Time.class.toString());
            }

            // Strings go through parseTimeMillis, so they may take any of its patterns, not only a
            // clock time.
            millis = parseTimeMillis((String)value);
            p.setAsTime(new Time(millis));
         }
      }

   }

   /**
    * Follows the same exact-class rules as setAsTime, but Time is not an accepted class here and
    * throws TypeConversionException.
    */
   private static void setAsTimestamp(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      long millis;
      if (cls == Timestamp.class) {
         p.setAsTimestamp((Timestamp)value);
      } else if (cls == Date.class) {
         millis = ((Date)value).getTime();
         // The new Timestamp carries the Date's millisecond count, so its nanosecond field holds
         // only whole milliseconds.
         p.setAsTimestamp(new Timestamp(millis));
      } else if (cls == java.sql.Date.class) {
         millis = ((Date)value).getTime();
         p.setAsTimestamp(new Timestamp(millis));
      } else {
         if (cls != String.class) {
            throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + Timestamp.class.toString());
         }

         millis = parseTimeMillis((String)value);
         p.setAsTimestamp(new Timestamp(millis));
      }

   }

   /**
    * Unlike the time and timestamp helpers, this accepts any Number as epoch milliseconds: a Long
    * 86400000 gives the java.sql.Date one day after the epoch. Timestamp and Time are neither an
    * exact match for a Date class nor a Number, so they throw.
    */
   private static void setAsDate(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      long millis;
      if (cls == Date.class) {
         millis = ((Date)value).getTime();
         p.setAsDate(new java.sql.Date(millis));
      } else if (cls == java.sql.Date.class) {
         p.setAsDate((java.sql.Date)value);
      } else if (cls == String.class) {
         millis = parseTimeMillis((String)value);
         p.setAsDate(new java.sql.Date(millis));
      } else {
         // isAssignableFrom admits every Number subclass, BigDecimal included, and longValue drops
         // any fraction.
         if (!Number.class.isAssignableFrom(cls)) {
            throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + java.sql.Date.class.toString());
         }

         long millis_ = ((Number)value).longValue();
         p.setAsDate(new java.sql.Date(millis_));
      }

   }

   /**
    * Order matters: parseTimeMillis returns on the first pattern that consumes the whole input, so
    * an earlier pattern wins when two could match. The patterns use either colons or hyphens
    * between time fields and put the year first or last.
    */
   private static final String[] DATE_PATTERNS = new String[]{"yy-MM-dd HH:mm:ss", "yyyy-MM-dd HH-mm-ss", "dd-MM-yy HH-mm-ss", "dd-MM-yyyy HH-mm-ss", "yy-MM-dd HH-mm-ss", "dd-MM-yy HH:mm:ss", "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SS", "HH:mm:ss"};

   // Tries each known pattern in order and returns the first successful parse as epoch millis.
   public static long parseTimeMillis(String timeString) {
      // A new formatter on each call avoids the locking that formatDate needs around the shared
      // one.
      SimpleDateFormat formatter = new SimpleDateFormat();
      formatter.setLenient(false);
      String[] patterns = DATE_PATTERNS;
      int count = patterns.length;


      for(int i = 0; i < count; ++i) {
         String datePattern = patterns[i];

         try {
            formatter.applyPattern(datePattern);
            // A pattern must match the whole input, save a fraction of a second after it, so a
            // shorter pattern cannot accept a string meant for a later one. The formatter is
            // strict, so out-of-range fields are rejected.
            ParsePosition position = new ParsePosition(0);
            // With a ParsePosition, parse signals failure by returning null instead of throwing;
            // the check below turns that into a ParseException so it reaches the same catch as
            // other failures.
            Date date = formatter.parse(timeString, position);
            // On success the position points just past the parsed text. What remains must be
            // empty, or a dot followed by digits.
            String fraction = date == null ? "" : timeString.substring(position.getIndex());
            if (date == null || !fraction.matches("(\\.\\d+)?")) {
               throw new ParseException(timeString, position.getErrorIndex());
            }
            // The fraction counts as seconds and is turned into milliseconds, with anything finer
            // dropped: ".5" adds 500, ".25" adds 250 and ".1234" adds 123. For "12:30:05.5", each
            // earlier pattern fails at the separator after its first field, "HH:mm:ss" consumes
            // "12:30:05", and the result is that time's millis plus 500.
            return date.getTime() + (fraction.isEmpty() ? 0 : new BigDecimal("0" + fraction).movePointRight(3).longValue());
         } catch (ParseException e) {
            // try the next pattern
         }
      }

      // Reached only after all patterns have failed, which includes an empty string.
      throw new TypeConversionException("Failed to convert " + timeString + " to Long");
   }

   /**
    * byte[] values are written unchanged and Strings are encoded with the platform default
    * charset. The length must not exceed p.getSize(), so 4 bytes fit a 4-byte buffer and 5 bytes
    * throw. Any other class throws.
    */
   private static <T> void setAsBytes(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      byte[] ret;
      if (cls == byte[].class) {
         ret = (byte[])value;
      } else {
         if (cls != String.class) {
            throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
         }

         ret = ((String)value).getBytes();
      }

      if (ret.length > p.getSize()) {
         throw new TypeConversionException("Allocated buffer has no space for value");
      } else {
         p.setAsArray(ret);
      }
   }

   /**
    * byte[] is decoded with the platform default charset, a String is returned as is, and anything
    * else goes through toString; value must be non-null.
    */
   public static String toStringValue(Object value) {
      Class<?> cls = value.getClass();
      String ret;
      if (cls == byte[].class) {
         ret = new String((byte[])value);
      } else if (cls == String.class) {
         ret = (String)value;
      } else {
         ret = value.toString();
      }

      return ret;
   }

   /**
    * Produces yyyy-MM-dd HH:mm:ss in the default time zone. The lock serializes callers because
    * the shared SimpleDateFormat is not safe for concurrent use.
    */
   private static String formatDate(Date value) {
      synchronized(TIMESTAMP_FORMAT) {
         return TIMESTAMP_FORMAT.format(value);
      }
   }

   /**
    * Only an exact java.util.Date goes through formatDate. java.sql.Date and Timestamp are not
    * exact matches, so they fall to their own toString.
    */
   private static void setAsString(Pointer p, Object value, Charset charset) {
      Class<?> cls = value.getClass();

      try {
         String ret;
         if (cls == byte[].class) {
            ret = new String((byte[])value);
         } else if (cls == String.class) {
            ret = (String)value;
         } else if (cls == Date.class) {
            ret = formatDate((Date)value);
         } else {
            ret = value.toString();
         }

         // wide strings take two bytes per character plus a two-byte terminator
         int length = p.getType() == -8 ? ret.length() * 2 + 2 : ret.length() + 1;
         // For any code other than -8 the terminator is one unit, so "abc" needs 4 against
         // p.getSize(), or 8 when the type is -8. A length equal to the size still fits.
         if (length > p.getSize()) {
            throw new TypeConversionException("Allocated buffer has no space for value");
         } else {
            p.setAsString(ret, charset);
         }
      } catch (Exception e) {
         // Exceptions raised above, the buffer-space one included, are printed and rethrown as
         // TypeConversionException with the original as cause.
         e.printStackTrace();
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + String.class.toString(), e);
      }
   }

   /**
    * Zero and negative values give false. BigDecimal is checked before the general Number branch,
    * so a BigDecimal 0.5 gives true through compareTo, while a Double 0.5 reaches longValue 0 and
    * gives false. Strings give true only for "true" in any letter case, so "1" or "yes" give
    * false. A Character is true for any char except '\0', and dates are true only after the epoch.
    */
   private static <T> void setAsBoolean(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      boolean ret;
      if (cls == Boolean.class) {
         ret = (Boolean)value;
      } else {
         BigDecimal decimal;
         if (cls == BigDecimal.class) {
            decimal = (BigDecimal)value;
            ret = decimal.compareTo(BigDecimal.ZERO) > 0;
         } else if (cls == Character.class) {
            Character character = (Character)value;
            ret = character > 0;
         } else if (cls == String.class) {
            ret = Boolean.valueOf((String)value);
         } else if (java.sql.Date.class.isAssignableFrom(cls)) {
            java.sql.Date date = (java.sql.Date)value;
            ret = date.getTime() > 0L;
         } else {
            if (!Number.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            Number number = (Number)value;
            ret = number.longValue() > 0L;
         }
      }

      p.setAsBoolean(ret);
   }

   /**
    * Any Number converts through doubleValue. A Character gives its code, so 'A' gives 65.0, and a
    * Boolean gives 1.0 or 0.0. Strings go through Double.parseDouble, whose NumberFormatException
    * passes through unwrapped. java.sql.Date and its subclasses give epoch milliseconds. A
    * Timestamp or plain java.util.Date is not accepted.
    */
   private static void setAsDouble(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      double ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).doubleValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = ((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (Boolean)value ? 1.0D : 0.0D;
         } else if (cls == String.class) {
            ret = Double.parseDouble((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = (double)date.getTime();
         }
      }

      p.setAsDouble(ret);
   }

   /**
    * Follows the same rules as setAsDouble, narrowed to float, whose 24-bit mantissa rounds large
    * values: a date's millisecond count near 10^12 lands on a multiple of 65536.
    */
   private static void setAsFloat(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      float ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).floatValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = ((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (Boolean)value ? 1.0F : 0.0F;
         } else if (cls == String.class) {
            ret = Float.parseFloat((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = (float)date.getTime();
         }
      }

      p.setAsFloat(ret);
   }

   /**
    * Strings use the BigDecimal string constructor, so "1e3" gives 1E+3, and "abc" throws
    * NumberFormatException unwrapped. A Character gives its code, so 'A' gives 65, and a Boolean
    * gives ONE or ZERO.
    */
   private static void setAsBigDecimal(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      BigDecimal ret;
      if (cls == BigDecimal.class) {
         ret = (BigDecimal)value;
      } else if (Number.class.isAssignableFrom(cls)) {
         // Double and Float keep their fraction through doubleValue. Other numbers go through
         // longValue.
         ret = value instanceof Double || value instanceof Float ? BigDecimal.valueOf(((Number)value).doubleValue()) : BigDecimal.valueOf(((Number)value).longValue());
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = BigDecimal.valueOf(((Character)value).charValue());
         } else if (cls == Boolean.class) {
            ret = (Boolean)value ? BigDecimal.ONE : BigDecimal.ZERO;
         } else if (cls == String.class) {
            ret = new BigDecimal((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = BigDecimal.valueOf(date.getTime());
         }
      }

      p.setAsBigDecimal(ret);
   }

   /**
    * Numbers go through longValue, which truncates toward zero: a Double 2.9 gives 2 and -2.9
    * gives -2. Strings must be whole decimal integers for Long.parseLong, so "2.9" throws
    * NumberFormatException.
    */
   private static void setAsLong(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      long ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).longValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = ((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (Boolean)value ? 1L : 0L;
         } else if (cls == String.class) {
            ret = Long.parseLong((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = date.getTime();
         }
      }

      p.setAsLong(ret);
   }

   /**
    * Numbers and date milliseconds are narrowed to int and keep the low 32 bits, so a Long
    * 4294967297 gives 1. The same text as a String throws from Integer.parseInt instead.
    */
   private static void setAsInt(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      int ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).intValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = ((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (Boolean)value ? 1 : 0;
         } else if (cls == String.class) {
            ret = Integer.parseInt((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = (int)date.getTime();
         }
      }

      p.setAsInt(ret);
   }

   /**
    * Narrowing keeps the low 16 bits: an Integer 40000 gives -25536, while the String "40000"
    * throws from Short.parseShort. Chars with codes above 32767 become negative.
    */
   private static void setAsShort(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      short ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).shortValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = (short)((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (short)((Boolean)value ? 1 : 0);
         } else if (cls == String.class) {
            ret = Short.parseShort((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = (short)((int)date.getTime());
         }
      }

      p.setAsShort(ret);
   }

   /**
    * Narrowing keeps the low 8 bits: an Integer 300 gives 44 and a char with code 200 gives -56,
    * while the String "300" throws from Byte.parseByte.
    */
   private static void setAsByte(Pointer p, Object value) {
      Class<?> cls = value.getClass();
      byte ret;
      if (Number.class.isAssignableFrom(cls)) {
         ret = ((Number)value).byteValue();
      } else {
         java.sql.Date date;
         if (cls == Character.class) {
            ret = (byte)((Character)value).charValue();
         } else if (cls == Boolean.class) {
            ret = (byte)((Boolean)value ? 1 : 0);
         } else if (cls == String.class) {
            ret = Byte.parseByte((String)value);
         } else {
            if (!java.sql.Date.class.isAssignableFrom(cls)) {
               throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
            }

            date = (java.sql.Date)value;
            ret = (byte)((int)date.getTime());
         }
      }

      p.setAsByte(ret);
   }

   /**
    * The boxed class that getAsObject returns decides which convert helper runs. A null pointer
    * yields null only when cls is Object.class; for any other target the null passes every
    * instanceof test in convertValue and reaches its final branch.
    */
   public static <T> T getAs(Pointer p, Class<T> cls, Charset charset) {
      return convertValue(getAsObject(p, charset), cls);
   }

   /**
    * Dispatches on the value's runtime class, and each helper then dispatches on the target class.
    * An Object.class target returns the value untouched, null included. Time and Timestamp extend
    * java.util.Date rather than java.sql.Date, so they skip the java.sql.Date test and reach their
    * own branches. Other classes, such as BigInteger or a plain java.util.Date, reach the final
    * throw.
    */
   public static <T> T convertValue(Object value, Class<T> cls) {
      if (cls == Object.class) {
         return (T) value;
      } else if (value instanceof byte[]) {
         return convertBytes((byte[])value, cls);
      } else if (value instanceof Byte) {
         return convertNumber((Byte)value, cls);
      } else if (value instanceof Boolean) {
         return convertBoolean((Boolean)value, cls);
      } else if (value instanceof Short) {
         return convertNumber((Short)value, cls);
      } else if (value instanceof Integer) {
         return convertNumber((Integer)value, cls);
      } else if (value instanceof Long) {
         return convertNumber((Long)value, cls);
      } else if (value instanceof Float) {
         return convertNumber((Float)value, cls);
      } else if (value instanceof Double) {
         return convertNumber((Double)value, cls);
      } else if (value instanceof Character) {
         return convertCharacter((Character)value, cls);
      } else if (value instanceof String) {
         return convertString((String)value, cls);
      } else if (value instanceof java.sql.Date) {
         return convertDate((java.sql.Date)value, cls);
      } else if (value instanceof Time) {
         return convertTime((Time)value, cls);
      } else if (value instanceof Timestamp) {
         return convertTimestamp((Timestamp)value, cls);
      } else if (value instanceof BigDecimal) {
         return convertNumber((BigDecimal)value, cls);
      } else {
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
      }
   }

   /**
    * A Time target returns the same object; every other target goes to convertDate.
    */
   private static <T> T convertTime(Time value, Class<T> cls) {
      return cls == Time.class ? (T) value : convertDate((Date)value, cls);
   }

   private static <T> T convertTimestamp(Timestamp value, Class<T> cls) {
      if (cls == Timestamp.class) {
         return (T) value;
      } else if (cls == java.sql.Date.class) {
         // A fresh java.sql.Date is built here, because convertDate returns its argument itself
         // for a java.sql.Date target.
         long millis = value.getTime();
         return (T) new java.sql.Date(millis);
      } else {
         return convertDate((Date)value, cls);
      }
   }

   /**
    * java.sql.Date and java.util.Date targets get the same object back. Other targets are derived
    * from epoch milliseconds, and byte, short and char narrow through int: 1000 ms gives Byte -24
    * and Short 1000. Boolean is true only after the epoch. String uses the runtime class's
    * toString, so a Timestamp prints with its fractional seconds.
    */
   private static <T> T convertDate(Date value, Class<T> cls) {
      if (cls != java.sql.Date.class && cls != Date.class) {
         if (cls == Byte.class) {
            return (T) Byte.valueOf((byte)((int)value.getTime()));
         } else if (cls == Short.class) {
            return (T) Short.valueOf((short)((int)value.getTime()));
         } else if (cls == Integer.class) {
            return (T) Integer.valueOf((int)value.getTime());
         } else if (cls == Long.class) {
            return (T) Long.valueOf(value.getTime());
         } else if (cls == Float.class) {
            return (T) Float.valueOf(value.getTime());
         } else if (cls == Double.class) {
            return (T) Double.valueOf(value.getTime());
         } else if (cls == Character.class) {
            return (T) Character.valueOf((char)((int)value.getTime()));
         } else if (cls == BigDecimal.class) {
            return (T) BigDecimal.valueOf(value.getTime());
         } else if (cls == Boolean.class) {
            return value.getTime() > 0L ? (T) Boolean.TRUE : (T) Boolean.FALSE;
         } else if (cls == String.class) {
            return (T) value.toString();
         } else if (cls == Time.class) {
            return (T) new Time(value.getTime());
         } else if (cls == Timestamp.class) {
            return (T) new Timestamp(value.getTime());
         } else {
            throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
         }
      } else {
         return (T) value;
      }
   }

   /**
    * Only two targets work: byte[] returns the same array, and String decodes it with the platform
    * default charset.
    */
   private static <T> T convertBytes(byte[] value, Class<T> cls) {
      if (cls == byte[].class) {
         return (T) value;
      } else if (cls == String.class) {
         return (T) new String(value);
      } else {
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
      }
   }

   private static <T> T convertString(String value, Class<T> cls) {
      String dateString;
      try {
         if (cls == byte[].class) {
            // Encodes with the platform default charset. The writer buffers its output, so it is
            // closed in finally before toByteArray runs; otherwise the array could miss the last
            // characters.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStreamWriter stream = new OutputStreamWriter(bytes);

            try {
               stream.write(value);
            } finally {
               stream.close();
            }

            return (T) bytes.toByteArray();
         } else if (cls == BigDecimal.class) {
            return (T) new BigDecimal(value);
         } else if (cls == String.class) {
            return (T) value;
         } else if (cls == Byte.class) {
            return (T) Byte.valueOf(value);
         } else if (cls == Short.class) {
            return (T) Short.valueOf(value);
         } else if (cls == Integer.class) {
            return (T) Integer.valueOf(value);
         } else if (cls == Long.class) {
            return (T) Long.valueOf(value);
         } else if (cls == Float.class) {
            return (T) Float.valueOf(value);
         } else if (cls == Double.class) {
            return (T) Double.valueOf(value);
         } else if (cls == Character.class && value.length() == 1) {
            return (T) Character.valueOf(value.charAt(0));
         } else if (cls == Boolean.class) {
            return (T) Boolean.valueOf(value);
         } else if (cls == java.sql.Date.class) {
            dateString = value;
            // The date, time and timestamp targets accept only the strict valueOf forms,
            // yyyy-[m]m-[d]d, hh:mm:ss and yyyy-[m]m-[d]d hh:mm:ss[.f...], and not the other
            // patterns that parseTimeMillis tries.
            return (T) java.sql.Date.valueOf(dateString);
         } else if (cls == Time.class) {
            dateString = value;
            return (T) java.sql.Time.valueOf(dateString);
         } else if (cls == Timestamp.class) {
            dateString = value;
            return (T) Timestamp.valueOf(dateString);
         } else {
            throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
         }
      } catch (Exception e) {
         // Exceptions from the number and date parsers are rethrown with the same message and the
         // original as cause.
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString(), e);
      }
   }

   /**
    * Each numeric target gets 1 or 0. Date targets are built from 1 or 0 milliseconds, so true
    * gives a Timestamp one millisecond after the epoch. String gives "true" or "false".
    */
   private static <T> T convertBoolean(Boolean value, Class<T> cls) {
      byte value_ = (byte)(value ? 1 : 0);
      if (cls == Byte.class) {
         return (T) Byte.valueOf(value_);
      } else if (cls == Short.class) {
         return (T) Short.valueOf((short)value_);
      } else if (cls == Integer.class) {
         return (T) Integer.valueOf(value_);
      } else if (cls == Long.class) {
         return (T) Long.valueOf(value_);
      } else if (cls == Float.class) {
         return (T) Float.valueOf(value_);
      } else if (cls == Double.class) {
         return (T) Double.valueOf(value_);
      } else if (cls == Character.class) {
         return (T) Character.valueOf((char)value_);
      } else if (cls == BigDecimal.class) {
         return (T) BigDecimal.valueOf(value_);
      } else if (cls == Boolean.class) {
         return (T) value;
      } else if (cls == String.class) {
         return (T) value.toString();
      } else if (cls == java.sql.Date.class) {
         return (T) new java.sql.Date((long)value_);
      } else if (cls == Time.class) {
         return (T) new Time((long)value_);
      } else if (cls == Timestamp.class) {
         return (T) new Timestamp((long)value_);
      } else {
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
      }
   }

   /**
    * An exact class match or an Object.class target returns the value itself. For a BigDecimal
    * target, Double and Float go through doubleValue and other numbers through longValue, so a
    * Float 1.5 becomes 1.5 and an Integer 7 becomes 7. Boolean is true only when longValue is
    * positive, so 0.9 gives false. Date targets read longValue as epoch milliseconds.
    */
   protected static <T> T convertNumber(Number value, Class<T> cls) {
      if (cls == value.getClass()) {
         return (T) value;
      } else if (cls == Object.class) {
         return (T) value;
      } else if (cls == Byte.class) {
         return (T) Byte.valueOf(value.byteValue());
      } else if (cls == Short.class) {
         return (T) Short.valueOf(value.shortValue());
      } else if (cls == Integer.class) {
         return (T) Integer.valueOf(value.intValue());
      } else if (cls == Long.class) {
         return (T) Long.valueOf(value.longValue());
      } else if (cls == Float.class) {
         return (T) Float.valueOf(value.floatValue());
      } else if (cls == Double.class) {
         return (T) Double.valueOf(value.doubleValue());
      } else if (cls == Character.class) {
         // The char comes from byteValue, so 65 gives 'A', 300 gives the char with code 44, and -1
         // sign-extends to code 65535.
         return (T) Character.valueOf((char)value.byteValue());
      } else if (cls == BigDecimal.class) {
         if (value instanceof BigDecimal) {
            return (T) value;
         } else {
            return !(value instanceof Double) && !(value instanceof Float) ? (T) BigDecimal.valueOf(value.longValue()) : (T) BigDecimal.valueOf(value.doubleValue());
         }
      } else if (cls == Boolean.class) {
         return value.longValue() > 0L ? (T) Boolean.TRUE : (T) Boolean.FALSE;
      } else if (cls == String.class) {
         return (T) value.toString();
      } else if (cls == java.sql.Date.class) {
         return (T) new java.sql.Date(value.longValue());
      } else if (cls == Time.class) {
         return (T) new Time(value.longValue());
      } else if (cls == Timestamp.class) {
         return (T) new Timestamp(value.longValue());
      } else {
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
      }
   }

   /**
    * Numeric targets use the char's code, so 'A' gives 65; Byte and Short narrow it, so code 200
    * gives Byte -56. Boolean is false only for '\0'. There are no date targets, so those throw.
    */
   private static <T> T convertCharacter(Character value, Class<T> cls) {
      if (cls == Byte.class) {
         return (T) Byte.valueOf((byte)value.charValue());
      } else if (cls == Short.class) {
         return (T) Short.valueOf((short)value.charValue());
      } else if (cls == Integer.class) {
         return (T) Integer.valueOf((int)value);
      } else if (cls == Long.class) {
         return (T) Long.valueOf((long)value);
      } else if (cls == Float.class) {
         return (T) Float.valueOf((float)value);
      } else if (cls == Double.class) {
         return (T) Double.valueOf((double)value);
      } else if (cls == Character.class) {
         return (T) value;
      } else if (cls == BigDecimal.class) {
         return (T) BigDecimal.valueOf((long)value);
      } else if (cls == Boolean.class) {
         return (value) > 0 ? (T) Boolean.TRUE : (T) Boolean.FALSE;
      } else if (cls == String.class) {
         return (T) value.toString();
      } else {
         throw new TypeConversionException("Failed to convert " + value.getClass().toString() + " to " + cls.toString());
      }
   }

   /**
    * 1008 gives 2; 1007 and any other value give 1.
    */
   protected static short toBindingCode(int direction) {
      int paramKind;
      switch(direction) {
      case 1007:
         paramKind = 1;
         break;
      case 1008:
         paramKind = 2;
         break;
      default:
         paramKind = 1;
      }

      return (short)paramKind;
   }
}
