package JalraTor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Locale;

/**
 * Maps the JDBC types of the data sources onto MySQL's: field type codes, type names and column
 * types, the text form of values, and parameter values of the binary protocol.
 */
final class DataTypeMapper {
    public static final int MYSQL_TINY = 1;
    public static final int MYSQL_SHORT = 2;
    public static final int MYSQL_LONG = 3;
    public static final int MYSQL_FLOAT = 4;
    public static final int MYSQL_DOUBLE = 5;
    public static final int MYSQL_NULL = 6;
    public static final int MYSQL_TIMESTAMP = 7;
    public static final int MYSQL_LONGLONG = 8;
    public static final int MYSQL_INT24 = 9;
    public static final int MYSQL_DATE = 10;
    public static final int MYSQL_TIME = 11;
    public static final int MYSQL_DATETIME = 12;
    public static final int MYSQL_YEAR = 13;
    public static final int MYSQL_BIT = 16;
    public static final int MYSQL_JSON = 245;
    public static final int MYSQL_NEWDECIMAL = 246;
    public static final int MYSQL_BLOB = 252;
    public static final int MYSQL_VAR_STRING = 253;
    public static final int MYSQL_STRING = 254;

    private DataTypeMapper() {
    }

    /**
     * The MySQL field type of a JDBC type; types MySQL has no match for travel as VAR_STRING.
     */
    public static int toMysqlType(int jdbcType) {
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                return MYSQL_TINY;
            case Types.SMALLINT:
                return MYSQL_SHORT;
            case Types.INTEGER:
                return MYSQL_LONG;
            case Types.BIGINT:
                return MYSQL_LONGLONG;
            case Types.REAL:
                return MYSQL_FLOAT;
            case Types.FLOAT:
            case Types.DOUBLE:
                return MYSQL_DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return MYSQL_NEWDECIMAL;
            case Types.DATE:
                return MYSQL_DATE;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return MYSQL_TIME;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return MYSQL_DATETIME;
            case Types.CHAR:
            case Types.NCHAR:
            case Types.BINARY:
                return MYSQL_STRING;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.BLOB:
                return MYSQL_BLOB;
            default:
                return MYSQL_VAR_STRING;
        }
    }

    /**
     * The MySQL field type of a MySQL type name such as "int" or "varchar(255)".
     */
    public static int toMysqlType(String typeName) {
        String name = baseName(typeName);
        switch (name) {
            case "tinyint":
            case "bool":
            case "boolean":
                return MYSQL_TINY;
            case "smallint":
                return MYSQL_SHORT;
            case "mediumint":
                return MYSQL_INT24;
            case "int":
            case "integer":
                return MYSQL_LONG;
            case "bigint":
                return MYSQL_LONGLONG;
            case "float":
                return MYSQL_FLOAT;
            case "double":
            case "real":
                return MYSQL_DOUBLE;
            case "decimal":
            case "numeric":
                return MYSQL_NEWDECIMAL;
            case "date":
                return MYSQL_DATE;
            case "time":
                return MYSQL_TIME;
            case "datetime":
                return MYSQL_DATETIME;
            case "timestamp":
                return MYSQL_TIMESTAMP;
            case "year":
                return MYSQL_YEAR;
            case "bit":
                return MYSQL_BIT;
            case "json":
                return MYSQL_JSON;
            case "char":
            case "binary":
                return MYSQL_STRING;
            case "tinytext":
            case "text":
            case "mediumtext":
            case "longtext":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
                return MYSQL_BLOB;
            default:
                return MYSQL_VAR_STRING;
        }
    }

    /**
     * The MySQL type name of a JDBC type, without size. precisionAndScale, when given, receives
     * the default precision and scale of numeric types, and -1 where they don't apply.
     */
    public static String getDataTypeName(int jdbcType, int[] precisionAndScale) {
        int precision = -1;
        int scale = -1;
        String name;
        switch (jdbcType) {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
                name = "tinyint";
                precision = 3;
                scale = 0;
                break;
            case Types.SMALLINT:
                name = "smallint";
                precision = 5;
                scale = 0;
                break;
            case Types.INTEGER:
                name = "int";
                precision = 10;
                scale = 0;
                break;
            case Types.BIGINT:
                name = "bigint";
                precision = 19;
                scale = 0;
                break;
            case Types.REAL:
                name = "float";
                precision = 12;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                name = "double";
                precision = 22;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                name = "decimal";
                precision = 10;
                scale = 0;
                break;
            case Types.DATE:
                name = "date";
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                name = "time";
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                name = "datetime";
                break;
            case Types.CHAR:
            case Types.NCHAR:
                name = "char";
                break;
            case Types.BINARY:
                name = "binary";
                break;
            case Types.VARBINARY:
                name = "varbinary";
                break;
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                name = "longtext";
                break;
            case Types.LONGVARBINARY:
            case Types.BLOB:
                name = "longblob";
                break;
            default:
                name = "varchar";
                break;
        }
        if (precisionAndScale != null && precisionAndScale.length >= 2) {
            precisionAndScale[0] = precision;
            precisionAndScale[1] = scale;
        }
        return name;
    }

    /**
     * The MySQL column type of a JDBC type, as SHOW COLUMNS and COLUMN_TYPE give it: the type name
     * with the size of character and binary types and the precision and scale of decimals.
     */
    public static String getColumnType(int jdbcType, int size, int precision, int scale) {
        if (jdbcType == Types.BIT || jdbcType == Types.BOOLEAN) {
            return "tinyint(1)";
        }
        String name = getDataTypeName(jdbcType, null);
        switch (name) {
            case "char":
            case "varchar":
            case "binary":
            case "varbinary":
                return size > 0 ? name + "(" + size + ")" : name;
            case "decimal":
                return precision > 0 ? name + "(" + precision + "," + Math.max(scale, 0) + ")" : name;
            default:
                return name;
        }
    }

    /**
     * The text a value travels as: boolean values of TINY and BIT columns become 1 and 0.
     */
    public static String convert(int mysqlType, String value) {
        if (value != null && (mysqlType == MYSQL_TINY || mysqlType == MYSQL_BIT)) {
            if (value.equalsIgnoreCase("true")) {
                return "1";
            }
            if (value.equalsIgnoreCase("false")) {
                return "0";
            }
        }
        return value;
    }

    /**
     * Reads one parameter value of COM_STMT_EXECUTE in the binary form of its MySQL type.
     */
    public static Object readValue(int mysqlType, AbstractStreamReader in, Charset charset) throws IOException {
        switch (mysqlType) {
            case MYSQL_NULL:
                return null;
            case MYSQL_TINY:
                return Integer.valueOf((byte) in.readUnsignedByte());
            case MYSQL_SHORT:
            case MYSQL_YEAR:
                return Integer.valueOf((short) in.readUnsignedShortLE());
            case MYSQL_LONG:
            case MYSQL_INT24:
                return Integer.valueOf(in.readIntLE());
            case MYSQL_LONGLONG:
                return Long.valueOf(in.readLongLE());
            case MYSQL_FLOAT:
                return Float.valueOf(in.readFloatLE());
            case MYSQL_DOUBLE:
                return Double.valueOf(in.readDoubleLE());
            case MYSQL_DATE:
            case MYSQL_DATETIME:
            case MYSQL_TIMESTAMP:
                return readDateTime(mysqlType, in);
            case MYSQL_TIME:
                return readTime(in);
            default:
                int length = (int) readLengthEncoded(in);
                return in.readString(length, charset);
        }
    }

    private static Object readDateTime(int mysqlType, AbstractStreamReader in) throws IOException {
        int length = in.readUnsignedByte();
        int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0, micros = 0;
        if (length >= 4) {
            year = in.readUnsignedShortLE();
            month = in.readUnsignedByte();
            day = in.readUnsignedByte();
        }
        if (length >= 7) {
            hour = in.readUnsignedByte();
            minute = in.readUnsignedByte();
            second = in.readUnsignedByte();
        }
        if (length >= 11) {
            micros = in.readIntLE();
        }
        if (mysqlType == MYSQL_DATE) {
            return java.sql.Date.valueOf(java.time.LocalDate.of(year, Math.max(month, 1), Math.max(day, 1)));
        }
        return java.sql.Timestamp.valueOf(java.time.LocalDateTime.of(year, Math.max(month, 1), Math.max(day, 1),
                hour, minute, second, micros * 1000));
    }

    /**
     * A TIME value as text, "[-]hh:mm:ss[.ffffff]", its days counted into the hours.
     */
    private static String readTime(AbstractStreamReader in) throws IOException {
        int length = in.readUnsignedByte();
        if (length == 0) {
            return "00:00:00";
        }
        boolean negative = in.readUnsignedByte() == 1;
        long days = in.readIntLE() & 0xFFFFFFFFL;
        int hour = in.readUnsignedByte();
        int minute = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        int micros = length >= 12 ? in.readIntLE() : 0;
        String text = String.format(Locale.ROOT, "%s%02d:%02d:%02d", negative ? "-" : "", days * 24 + hour, minute, second);
        return micros > 0 ? text + String.format(Locale.ROOT, ".%06d", micros) : text;
    }

    private static long readLengthEncoded(AbstractStreamReader in) throws IOException {
        int first = in.readUnsignedByte();
        switch (first) {
            case 0xFC:
                return in.readUnsignedShortLE();
            case 0xFD:
                return in.readUnsignedMediumLE();
            case 0xFE:
                return in.readLongLE();
            default:
                return first;
        }
    }

    private static String baseName(String typeName) {
        String name = typeName == null ? "" : typeName.trim().toLowerCase(Locale.ROOT);
        int end = 0;
        while (end < name.length() && Character.isLetter(name.charAt(end))) {
            end++;
        }
        return name.substring(0, end);
    }
}
