package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.UUID;

/**
 * Converts values to Java objects.
 * <p>
 * Supports various temporal, numeric, binary, UUID and string types.
 */
class TypeConverter
{

    /**
     * Timestamp is a subclass of java.util.Date, so it is tested first and returned as is. Other
     * Date values are copied by milliseconds, and a LocalDateTime goes through Timestamp.valueOf
     * in the JVM default time zone.
     */
    public static Timestamp toTimestamp(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof DateTimeValue)
        {
            return new Timestamp(((DateTimeValue) value).toDate().getTime());
        }
        else if (value instanceof Timestamp)
        {
            return (Timestamp) value;
        }
        else if (value instanceof java.util.Date)
        {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        else if (value instanceof LocalDateTime)
        {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        else
        {
            throw new ConnectorException("TypeConverter", "Error parsing value [" + value + "] to Timestamp.");
        }
    }

    /**
     * A java.sql.Date is returned as is; other Date values, including Timestamp, keep their full
     * milliseconds, and a LocalDateTime loses its time through toLocalDate.
     */
    public static java.sql.Date toDate(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof DateTimeValue)
        {
            return new java.sql.Date(((DateTimeValue) value).toDate().getTime());
        }
        else if (value instanceof java.sql.Date)
        {
            return (java.sql.Date) value;
        }
        else if (value instanceof Date)
        {
            return new java.sql.Date(((Date) value).getTime());
        }
        else if (value instanceof LocalDateTime)
        {
            return java.sql.Date.valueOf(((LocalDateTime) value).toLocalDate());
        }
        throw new ConnectorException("TypeConverter", "Error parsing value [" + value + "] to Date.");
    }

    public static Time toTime(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof DateTimeValue)
        {
            // Subtracts the fixed constant from getTicks() and divides by 10000, and the result is
            // used as the milliseconds for Time.
            return new Time((((DateTimeValue) value).getTicks() - 621355968000000000L) / 10000);
        }
        else if (value instanceof Time)
        {
            return (Time) value;
        }
        else if (value instanceof java.util.Date)
        {
            return new Time(((java.util.Date) value).getTime());
        }
        // An unsupported type yields Time(0) instead of an exception.
        return new Time(0);
    }

    /**
     * Double is narrowed, and a string is parsed with 0.0f as the fallback; other number types
     * such as Integer throw.
     */
    public static Float toFloat(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof Float)
        {
            return (Float) value;
        }
        else if (value instanceof Double)
        {
            return ((Double) value).floatValue();
        }
        else if (value instanceof String)
        {
            return StringUtils3.parseFloat((String) value, 0.0f);
        }
        else
        {
            throw new ConnectorException("TypeConverter", "Error parsing value [" + value + "] to float.");
        }
    }

    /**
     * Float is widened, and a string is parsed with 0.0 as the fallback; other number types such
     * as Integer throw.
     */
    public static Double toDouble(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof Double)
        {
            return (Double) value;
        }
        else if (value instanceof Float)
        {
            return ((Float) value).doubleValue();
        }
        else if (value instanceof String)
        {
            return StringUtils3.parseDouble((String) value, 0.00);
        }
        else
        {
            throw new ConnectorException("TypeConverter", "Error parsing value [" + value + "] to double.");
        }
    }

    public static UUID toUuid(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        // Reads a 16-byte array big-endian, with bytes 0 to 7 forming the high half and 8 to 15
        // the low half. Each mask removes sign extension, so byte 0xFF at index 7 adds 0xFF, not
        // -1. Arrays of any other length return null.
        if (value instanceof byte[] && ((byte[]) value).length == 16)
        {
            byte[] val = (byte[]) value;
            long msb = 0;
            long lsb = 0;
            msb = (long) val[0] << 56 & 0xFF00000000000000L;
            msb |= ((long) val[1] << 48 & 0x00FF000000000000L);
            msb |= ((long) val[2] << 40 & 0x0000FF0000000000L);
            msb |= ((long) val[3] << 32 & 0x000000FF00000000L);
            msb |= ((long) val[4] << 24 & 0x00000000FF000000L);
            msb |= ((long) val[5] << 16 & 0x0000000000FF0000L);
            msb |= ((long) val[6] << 8 & 0x000000000000FF00L);
            msb |= ((long) val[7] & 0x00000000000000FFL);
            lsb = (long) val[8] << 56 & 0xFF00000000000000L;
            lsb |= ((long) val[9] << 48 & 0x00FF000000000000L);
            lsb |= ((long) val[10] << 40 & 0x0000FF0000000000L);
            lsb |= ((long) val[11] << 32 & 0x000000FF00000000L);
            lsb |= ((long) val[12] << 24 & 0x00000000FF000000L);
            lsb |= ((long) val[13] << 16 & 0x0000000000FF0000L);
            lsb |= ((long) val[14] << 8 & 0x000000000000FF00L);
            lsb |= ((long) val[15] & 0x00000000000000FFL);
            return new UUID(msb, lsb);
        }
        else if (value instanceof String)
        {
            // UUID.fromString throws IllegalArgumentException for a malformed string.
            return UUID.fromString((String) value);
        }
        return null;
    }

    public static byte[] toBytes(Object value) throws SQLException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        else if (value instanceof InputStream)
        {

            // The stream is read to its end in 1024-byte chunks and is not closed here, so the
            // caller keeps ownership of it. A read failure is rethrown as RuntimeException.
            try
            {
                InputStream is = (InputStream) value;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[1024];

                while ((nRead = is.read(data)) != -1)
                {
                    buffer.write(data, 0, nRead);
                }

                buffer.close();

                return buffer.toByteArray();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            throw new RuntimeException("Not implemented");
        }
    }

    public static String toText(Object value) throws ConnectorException
    {
        if (value == null)
        {
            return null;
        }
        if (value instanceof String)
        {
            return (String) value;
        }
        // Non-string values are converted through String.valueOf, which uses their toString.
        return String.valueOf(value);
    }
}
