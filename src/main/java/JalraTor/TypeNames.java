package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SpParameterInfo;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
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
        put(Types.TIME, "time", "timetz", "time without time zone");
        put(Types.TIMESTAMP, "datetime", "timestamp", "datetime2", "smalldatetime",
            "timestamp without time zone");
        put(Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", "timestamp with time zone",
            "datetimeoffset");
        put(Types.BINARY, "binary", "bytea");
        put(Types.VARBINARY, "varbinary", "image");
        put(Types.BLOB, "blob");
    }

    /**
     * The stored procedures that run an OAuth exchange instead of reading data.
     */
    private static final String[] OAUTH_PROCEDURES = new String[] {
        "GetOAuthAccessToken", "GetOAuthAuthorizationURL", "RefreshOAuthAccessToken" };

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

    public static boolean isNumeric(String typeName) {
        int code = getJdbcTypeCode(typeName);
        return isIntegralType(code) || isDecimalType(code);
    }

    /**
     * Column size, precision and scale, in that order, for a type and the sizes given as text (null
     * when not given). A ConnectionContext's type resolver applies its connection's size settings;
     * any other connection gets the type defaults of JdbcTypes.
     */
    public static int[] computeColumnSizesWithScale(IDataConnection connection, int dataType, String size,
            String precision, String scale, boolean isKey) throws Exception {
        if (connection instanceof ConnectionContext) {
            ResultDataType type = ((ConnectionContext) connection).getDataTypeResolver()
                .createTypeFromObjects(dataType, size, precision, scale, isKey);
            return new int[] { type.ColumnSize, type.Precision, type.Scale };
        }
        return JdbcTypes.resolveSizes(dataType, size != null ? size : precision, scale);
    }

    /**
     * Metadata of a column known by its type name and sizes as text, such as a stored procedure's
     * output column or a column inferred from returned rows. A null nullable counts as nullable,
     * and a null hidden as shown.
     */
    public static ColumnInfo createColumnInfoSized(String catalog, String schema, String table, String column,
            String size, int ordinal, String typeName, boolean isKey, boolean isReadOnly, String nullable,
            String description, String reference, String scale, boolean isAutoIncrement, String hidden,
            boolean isDbGenerated) throws Exception {
        int dataType = getJdbcTypeCode(typeName);
        int[] sizes = computeColumnSizesWithScale(null, dataType, size, null, scale, isKey);
        boolean isNullable = nullable == null || Boolean.parseBoolean(nullable);
        boolean isHidden = hidden != null && Boolean.parseBoolean(hidden);
        return new MetaInfo(ordinal, catalog, schema, table, table, column, column, dataType, 0,
            sizes[0], sizes[1], sizes[2], isDbGenerated, false, isHidden, isNullable, isReadOnly, isKey,
            isAutoIncrement, description, reference, null);
    }

    /**
     * Metadata of a procedure parameter known by its direction, type name and sizes as text. The
     * direction takes the JDBC procedure column kinds: IN 1, INOUT 2, RESULT_COLUMN 3, OUT 4,
     * RETURN_VALUE 5, and 0 for any other.
     */
    public static SpParameterInfo createSpParameterInfo(String catalog, String schema, String procedure,
            String parameter, String direction, boolean isNullable, boolean isRequired, String typeName,
            String size, String scale, String description, int ordinal, List<String> extraInfo) throws Exception {
        int dataType = getJdbcTypeCode(typeName);
        int[] sizes = computeColumnSizesWithScale(null, dataType, size, null, scale, false);
        return new SpParameterInfo(ordinal, parameter, catalog, schema, procedure, parameter,
            getParameterKind(direction), dataType, sizes[0], sizes[1], sizes[2], isNullable, isRequired,
            typeName, description, extraInfo);
    }

    private static int getParameterKind(String direction) {
        if (direction == null) {
            return 0;
        }
        switch (direction.trim().toUpperCase(Locale.ROOT)) {
            case "IN":
                return 1;
            case "INOUT":
            case "IN/OUT":
                return 2;
            case "RESULT_COLUMN":
                return 3;
            case "OUT":
                return 4;
            case "RETURN_VALUE":
                return 5;
            default:
                return 0;
        }
    }

    public static boolean isOAuthMethod(String procedureName) {
        for (String name : OAUTH_PROCEDURES) {
            if (name.equalsIgnoreCase(procedureName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The DUAL table, which a query without a real table reads from, in any catalog or schema.
     */
    public static boolean isDualTable(String catalog, String schema, String table) {
        return "DUAL".equalsIgnoreCase(table);
    }

    /**
     * The one column of the DUAL table: DUMMY, a read-only VARCHAR(1).
     */
    public static ColumnInfo[] createDummyColumns(String catalog, String schema, String table) {
        return new ColumnInfo[] { new MetaInfo(0, catalog, schema, table, table, "DUMMY", "DUMMY",
            Types.VARCHAR, 0, 1, 0, 0, false, false, false, true, true, false, false, null, null, null) };
    }

    /**
     * The driver's own sys_ tables, such as sys_tables; their names are kept as written.
     */
    public static boolean isSystemTableForProvider(String catalog, String schema, String table) {
        return table != null && table.regionMatches(true, 0, "sys_", 0, 4);
    }

    /**
     * Where the metadata of a table comes from: an embedded script that defines it, else a schema
     * file at the location, else the data itself.
     */
    public static ScriptSourceKind resolveMetadataSource(String location, RsbScriptRegistry scripts, String table) {
        String schemaFile = table + ".rsd";
        if (scripts != null && scripts.hasScript(schemaFile)) {
            return ScriptSourceKind.FROM_SCRIPTINFO;
        }
        if (!StringUtils3.isNullOrEmpty(location) && StringUtils3.fileExists(StringUtils3.resolvePath(location, schemaFile))) {
            return ScriptSourceKind.FROM_COLUMNS;
        }
        return ScriptSourceKind.FROM_DATA;
    }
}
