package JalraTor;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;

/**
 * Maps between data type names, as schemas, scripts and databases write them, and JDBC type
 * codes.
 */
public final class TypeNames {
    private static final HashMap<String, Integer> CODES = new HashMap<String, Integer>();

    static {
        put(Types.VARCHAR, "string", "varchar", "text", "nvarchar", "varchar2", "nvarchar2",
            "character varying", "clob", "ntext");
        put(Types.CHAR, "char", "nchar", "character", "bpchar");
        put(Types.LONGVARCHAR, "longvarchar", "longtext", "mediumtext");
        put(Types.INTEGER, "int", "integer", "int4", "mediumint");
        put(Types.SMALLINT, "smallint", "short", "int2");
        put(Types.TINYINT, "tinyint", "byte");
        put(Types.BIGINT, "long", "bigint", "int8");
        put(Types.DOUBLE, "double", "float8", "double precision");
        put(Types.FLOAT, "float");
        put(Types.REAL, "real", "float4");
        put(Types.DECIMAL, "decimal", "money", "number");
        put(Types.NUMERIC, "numeric");
        put(Types.BOOLEAN, "bool", "boolean");
        put(Types.BIT, "bit");
        put(Types.DATE, "date");
        put(Types.TIME, "time", "timetz");
        put(Types.TIMESTAMP, "datetime", "timestamp", "datetime2", "smalldatetime");
        put(Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", "timestamp with time zone",
            "datetimeoffset");
        put(Types.BINARY, "binary", "bytea");
        put(Types.VARBINARY, "varbinary", "image");
        put(Types.BLOB, "blob");
    }

    private TypeNames() {
    }

    private static void put(int code, String... names) {
        for (String name : names) {
            CODES.put(name, Integer.valueOf(code));
        }
    }

    /**
     * The JDBC type code for a type name; names that are neither known here nor JDBC type names
     * are read as VARCHAR.
     */
    public static int getJdbcTypeCode(String typeName) {
        if (typeName == null) {
            return Types.VARCHAR;
        }
        String name = typeName.trim().toLowerCase(Locale.ROOT);
        int paren = name.indexOf('(');
        if (paren > 0) {
            name = name.substring(0, paren).trim();
        }
        Integer code = CODES.get(name);
        if (code != null) {
            return code.intValue();
        }
        try {
            JDBCType type = JDBCType.valueOf(name.toUpperCase(Locale.ROOT).replace(' ', '_'));
            return type.getVendorTypeNumber().intValue();
        } catch (IllegalArgumentException e) {
            return Types.VARCHAR;
        }
    }

    /**
     * The JDBC name of a type code, or the code itself when JDBC has no name for it.
     */
    public static String getTypeName(int dataType) {
        try {
            return JDBCType.valueOf(dataType).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(dataType);
        }
    }

    public static boolean isIntegralType(int dataType) {
        switch (dataType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDecimalType(int dataType) {
        switch (dataType) {
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The table name without the driver's own table suffix, such as "_jdbc", when it ends with
     * one.
     */
    public static String stripTableSuffix(String name) {
        if (name == null) {
            return null;
        }
        for (String suffix : JdbcTypeNames.tableSuffixes) {
            if (name.length() > suffix.length() && name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }
}
