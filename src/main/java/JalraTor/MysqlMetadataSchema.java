/*
 * Describes the column layouts of MySQL-style metadata result sets as arrays of ColumnDescriptor5.
 * Some are fixed shared arrays for listings such as tables, statistics, triggers, routines,
 * variables and character sets; others are built on each call by factory methods. Every descriptor
 * takes the same ten arguments, in the order seen in getResultSetColumns: column name, table,
 * original table, alias, original column name, a kind or charset id, size, type code, flag bits
 * and decimals. getResultSetColumns turns a driver result's ColumnInfo metadata into descriptors,
 * and getRowColumn does the same for one metadata row keyed by the FIELD_ attribute names; both
 * use the same flag bits for not-null, key and auto-increment. The static arrays are public and
 * not final, so every caller shares the same array objects.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;

class MysqlMetadataSchema {

    /**
     * Has the same value as DEFAULT_CHARSET_ID; the descriptors below are written with
     * DEFAULT_CHARSET_ID, not with this name.
     */
    public static final int UTF8_GENERAL_CI_ID = 33;
    public static final String CHARSET_UTF8 = "utf8";
    public static final String COLLATION_UTF8_GENERAL_CI = "utf8_general_ci";

    /**
     * Attribute keys of a metadata row. getRowColumn reads TableName, ColumnName, ColumnSize,
     * MySqlDataType, IsNullable and IsKey through these constants.
     */
    public static final String FIELD_TYPE = "Type";
    public static final String FIELD_SCHEMA_NAME = "SchemaName";
    public static final String FIELD_TABLE_NAME = "TableName";
    public static final String FIELD_COLUMN_NAME = "ColumnName";
    public static final String FIELD_AFFECTED = "Affected";
    public static final String FIELD_IS_NULLABLE = "IsNullable";
    public static final String FIELD_COLUMN_SIZE = "ColumnSize";
    public static final String FIELD_IS_KEY = "IsKey";
    public static final String FIELD_DATA_TYPE = "DataType";
    public static final String FIELD_MYSQL_DATA_TYPE = "MySqlDataType";

    /**
     * Schema names. The INFORMATION_SCHEMA table names that follow also fill both the table and
     * original-table arguments of the matching descriptor arrays, for example STATISTICS_TABLE in
     * STATISTICS_COLUMNS.
     */
    public static final String INFORMATION_SCHEMA_NAME = "INFORMATION_SCHEMA";
    public static final String MYSQL_SCHEMA_NAME = "mysql";

    public static final String TABLES_TABLE = "TABLES";
    public static final String VIEWS_TABLE = "VIEWS";
    public static final String COLUMNS_TABLE = "COLUMNS";
    public static final String TRIGGERS_TABLE = "TRIGGERS";
    public static final String STATISTICS_TABLE = "STATISTICS";
    public static final String FILES_TABLE = "FILES";
    public static final String SCHEMATA_TABLE = "SCHEMATA";
    public static final String ROUTINES_TABLE = "ROUTINES";
    public static final String PARAMETERS_TABLE = "PARAMETERS";
    public static final String REFERENTIAL_CONSTRAINTS_TABLE = "REFERENTIAL_CONSTRAINTS";
    public static final String KEY_COLUMN_USAGE_TABLE = "KEY_COLUMN_USAGE";
    public static final String TABLE_CONSTRAINTS_TABLE = "TABLE_CONSTRAINTS";

    public static final String USER_TABLE = "User";
    public static final String DB_TABLE = "db";
    public static final String TABLES_PRIV_TABLE = "tables_priv";
    public static final String COLUMNS_PRIV_TABLE = "columns_priv";
    public static final String PROCS_PRIV_TABLE = "procs_priv";
    public static final String PROC_TABLE = "proc";

    public static final String SYS_DRIVERS_TABLE = "SYS_DRIVERS";
    public static final String DB_DEFINITIONS_TABLE = "DB_DEFINITIONS";
    public static final String CHARACTER_SETS_TABLE = "CHARACTER_SETS";
    public static final String COLLATIONS_TABLE = "COLLATIONS";

    /**
     * Values for the sixth descriptor argument. STRING_FIELD_KIND and DEFAULT_CHARSET_ID go with
     * type code 253 in the arrays below. BINARY_CHARSET_ID mostly goes with type codes 8, 12 and
     * 3, and getResultSetColumns forces it for type code 252.
     */
    public static final int STRING_FIELD_KIND = 83;
    public static final int DEFAULT_CHARSET_ID = 33;
    public static final int BINARY_CHARSET_ID = 63;

    public static final int DEFAULT_SCALE = 10;

    /**
     * Four character-set columns. MAXLEN is the only one with BINARY_CHARSET_ID and type code 8,
     * and all four carry flag bit 1, the not-null bit that getResultSetColumns sets.
     */
    public static ColumnDescriptor5[] CHARACTER_SETS_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("CHARSET", CHARACTER_SETS_TABLE, CHARACTER_SETS_TABLE, "Charset",
            "CHARACTER_SET_NAME", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("DESCRIPTION", CHARACTER_SETS_TABLE, CHARACTER_SETS_TABLE, "Description",
            "DESCRIPTION", STRING_FIELD_KIND, 180, 253, 1, 0),
        new ColumnDescriptor5("DEFAULT_COLLATION", CHARACTER_SETS_TABLE, CHARACTER_SETS_TABLE,
            "Default collation", "DEFAULT_COLLATE_NAME", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("MAXLEN", CHARACTER_SETS_TABLE, CHARACTER_SETS_TABLE, "Maxlen", "MAXLEN",
            BINARY_CHARSET_ID, 3, 8, 1, 0)
    };

    /**
     * Six collation columns. ID and SORTLEN use BINARY_CHARSET_ID with type code 8, the other four
     * are type code 253, and each one carries the not-null bit 1.
     */
    public static ColumnDescriptor5[] COLLATIONS_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("COLLATION", COLLATIONS_TABLE, COLLATIONS_TABLE, "Collation",
            "COLLATION_NAME", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("CHARSET", COLLATIONS_TABLE, COLLATIONS_TABLE, "Charset",
            "CHARACTER_SET_NAME", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("ID", COLLATIONS_TABLE, COLLATIONS_TABLE, "Id",
            "ID", BINARY_CHARSET_ID, 11, 8, 1, 0),
        new ColumnDescriptor5("DEFAULT", COLLATIONS_TABLE, COLLATIONS_TABLE, "Default",
            "IS_DEFAULT", STRING_FIELD_KIND, 9, 253, 1, 0),
        new ColumnDescriptor5("COMPILED", COLLATIONS_TABLE, COLLATIONS_TABLE, "Compiled",
            "IS_COMPILED", STRING_FIELD_KIND, 9, 253, 1, 0),
        new ColumnDescriptor5("SORTLEN", COLLATIONS_TABLE, COLLATIONS_TABLE, "Sortlen",
            "SORTLEN", BINARY_CHARSET_ID, 3, 8, 1, 0)
    };

    /**
     * Two columns with empty table names and 31 as the last argument. They hold the same values as
     * CREATE_TABLE_COLUMNS, except that the second name here is "CREATE TABLE" with a space
     * instead of an underscore.
     */
    public static ColumnDescriptor5[] SHOW_TABLE_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("TABLE", "", "", "Table", "", DEFAULT_CHARSET_ID, 192, 253, 1,
            31),
        new ColumnDescriptor5("CREATE TABLE", "", "", "Create Table", "", DEFAULT_CHARSET_ID, 3072, 253, 1,
            31)};



    /**
     * Thirteen index columns under the STATISTICS table. The display labels, such as Key_name,
     * differ from the source column names, such as INDEX_NAME. COLLATION, CARDINALITY, SUB_PART,
     * PACKED and COMMENT have flag 0, so they are not marked not-null.
     */
    public static ColumnDescriptor5[] STATISTICS_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("TABLE", STATISTICS_TABLE, STATISTICS_TABLE, "Table", "TABLE_NAME",
            DEFAULT_CHARSET_ID, 192, 253, 1,
            0),
        new ColumnDescriptor5("NON_UNIQUE", STATISTICS_TABLE, STATISTICS_TABLE,
            "Non_unique", "NON_UNIQUE",
            BINARY_CHARSET_ID, 1, 8, 1,
            0),
        new ColumnDescriptor5("KEY_NAME", STATISTICS_TABLE, STATISTICS_TABLE, "Key_name", "INDEX_NAME",
            DEFAULT_CHARSET_ID, 192, 253, 1,
            0),
        new ColumnDescriptor5("SEQ_IN_INDEX", STATISTICS_TABLE, STATISTICS_TABLE,
            "Seq_in_index", "SEQ_IN_INDEX",
            DEFAULT_CHARSET_ID, 2, 8, 1,
            0),
        new ColumnDescriptor5("COLUMN_NAME", STATISTICS_TABLE, STATISTICS_TABLE,
            "Column_name", "COLUMN_NAME", DEFAULT_CHARSET_ID, 192, 253, 1,
            0),
        new ColumnDescriptor5("COLLATION", STATISTICS_TABLE, STATISTICS_TABLE,
            "Collation", "COLLATION", DEFAULT_CHARSET_ID, 3, 253, 0,
            0),
        new ColumnDescriptor5("CARDINALITY", STATISTICS_TABLE, STATISTICS_TABLE,
            "Cardinality", "CARDINALITY",
            BINARY_CHARSET_ID, 21, 8, 0,
            0),
        new ColumnDescriptor5("SUB_PART", STATISTICS_TABLE, STATISTICS_TABLE,
            "Sub_part", "SUB_PART", BINARY_CHARSET_ID, 3, 8, 0,
            0),
        new ColumnDescriptor5("PACKED", STATISTICS_TABLE, STATISTICS_TABLE, "Packed", "PACKED",
            DEFAULT_CHARSET_ID, 30, 253, 0, 0),
        new ColumnDescriptor5("NULL", STATISTICS_TABLE, STATISTICS_TABLE, "Null", "NULLABLE",
            DEFAULT_CHARSET_ID, 9, 253, 1,
            0),
        new ColumnDescriptor5("INDEX_TYPE", STATISTICS_TABLE, STATISTICS_TABLE,
            "Index_type", "INDEX_TYPE", DEFAULT_CHARSET_ID,
            48, 253, 1, 0),
        new ColumnDescriptor5("COMMENT", STATISTICS_TABLE, STATISTICS_TABLE, "Comment", "COMMENT",
            DEFAULT_CHARSET_ID, 48, 253, 0, 0),
        new ColumnDescriptor5("INDEX_COMMENT", STATISTICS_TABLE, STATISTICS_TABLE,
            "Index_comment", "INDEX_COMMENT", DEFAULT_CHARSET_ID,
            3072, 253, 1, 0),
    };

    /**
     * Eleven trigger columns. Unlike the other arrays, this field is neither static nor public, so
     * each instance of the class holds its own copy. CREATED is the only entry with flag 0.
     */
    ColumnDescriptor5[] TRIGGERS_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("TRIGGER", TRIGGERS_TABLE, TRIGGERS_TABLE, "Trigger", "TRIGGER_NAME",
            STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("EVENT", TRIGGERS_TABLE, TRIGGERS_TABLE, "Event", "EVENT_MANIPULATION",
            STRING_FIELD_KIND, 18, 253, 1, 0),
        new ColumnDescriptor5("TABLE", TRIGGERS_TABLE, TRIGGERS_TABLE, "Table", "EVENT_OBJECT_TABLE",
            STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("STATEMENT", TRIGGERS_TABLE, TRIGGERS_TABLE, "Statement",
            "ACTION_STATEMENT", STRING_FIELD_KIND, 589815, 253, 1, 0),
        new ColumnDescriptor5("TIMING", TRIGGERS_TABLE, TRIGGERS_TABLE, "Timing", "ACTION_TIMING",
            STRING_FIELD_KIND, 18, 253, 1, 0),
        new ColumnDescriptor5("CREATED", TRIGGERS_TABLE, TRIGGERS_TABLE, "Created", "CREATED",
            BINARY_CHARSET_ID, 19, 12, 0, 0),
        new ColumnDescriptor5("SQL_MODE", TRIGGERS_TABLE, TRIGGERS_TABLE, "sql_mode", "SQL_MODE",
            STRING_FIELD_KIND, 24576, 253, 1, 0),
        new ColumnDescriptor5("DEFINER", TRIGGERS_TABLE, TRIGGERS_TABLE, "Definer", "DEFINER",
            STRING_FIELD_KIND, 231, 253, 1, 0),
        new ColumnDescriptor5("CHARACTER_SET_CLIENT", TRIGGERS_TABLE, TRIGGERS_TABLE,
            "character_set_client", "CHARACTER_SET_CLIENT", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("COLLATION_CONNECTION", TRIGGERS_TABLE, TRIGGERS_TABLE,
            "collation_connection", "COLLATION_CONNECTION", STRING_FIELD_KIND, 96, 253, 1, 0),
        new ColumnDescriptor5("DATABASE_COLLATION", TRIGGERS_TABLE, TRIGGERS_TABLE,
            "Database Collation", "DATABASE_COLLATION", STRING_FIELD_KIND, 96, 253, 1, 0)
    };

    /**
     * Eleven routine columns. MODIFIED reads LAST_ALTERED, and unlike in TRIGGERS_COLUMNS, the
     * CREATED and MODIFIED entries here carry the not-null bit 1.
     */
    public static ColumnDescriptor5[] ROUTINES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("DB", ROUTINES_TABLE, ROUTINES_TABLE, "Db", "ROUTINE_SCHEMA", STRING_FIELD_KIND,
            192, 253, 1, 0),
        new ColumnDescriptor5("NAME", ROUTINES_TABLE, ROUTINES_TABLE, "Name", "ROUTINE_NAME", STRING_FIELD_KIND,
            192, 253, 1, 0),
        new ColumnDescriptor5("TYPE", ROUTINES_TABLE, ROUTINES_TABLE, "Type", "ROUTINE_TYPE", STRING_FIELD_KIND,
            27, 253, 1, 0),
        new ColumnDescriptor5("DEFINER", ROUTINES_TABLE, ROUTINES_TABLE, "Definer", "DEFINER", STRING_FIELD_KIND,
            231, 253, 1, 0),
        new ColumnDescriptor5("MODIFIED", ROUTINES_TABLE, ROUTINES_TABLE, "Modified", "LAST_ALTERED", BINARY_CHARSET_ID,
            19, 12, 1, 0),
        new ColumnDescriptor5("CREATED", ROUTINES_TABLE, ROUTINES_TABLE, "Created", "CREATED", BINARY_CHARSET_ID,
            19, 12, 1, 0),
        new ColumnDescriptor5("SECURITY_TYPE", ROUTINES_TABLE, ROUTINES_TABLE, "Security_type", "SECURITY_TYPE", STRING_FIELD_KIND,
            21, 253, 1, 0),
        new ColumnDescriptor5("COMMENT", ROUTINES_TABLE, ROUTINES_TABLE, "Comment", "ROUTINE_COMMENT", STRING_FIELD_KIND,
            589815, 253, 1, 0),
        new ColumnDescriptor5("CHARACTER_SET_CLIENT", ROUTINES_TABLE, ROUTINES_TABLE, "character_set_client", "CHARACTER_SET_CLIENT", STRING_FIELD_KIND,
            96, 253, 1, 0),
        new ColumnDescriptor5("COLLATION_CONNECTION", ROUTINES_TABLE, ROUTINES_TABLE, "collation_connection", "COLLATION_CONNECTION", STRING_FIELD_KIND,
            96, 253, 1, 0),
        new ColumnDescriptor5("DATABASE_COLLATION", ROUTINES_TABLE, ROUTINES_TABLE, "Database Collation", "DATABASE_COLLATION", STRING_FIELD_KIND,
            96, 253, 1, 0),
    };

    /**
     * Holds the same eleven entries, value for value, as ROUTINES_COLUMNS, but as separate
     * descriptor objects. To keep the two alike, an edit to one array has to be repeated in the
     * other.
     */
    public static ColumnDescriptor5[] PROCEDURE_ROUTINES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("DB", ROUTINES_TABLE, ROUTINES_TABLE, "Db", "ROUTINE_SCHEMA", STRING_FIELD_KIND,
            192, 253, 1, 0),
        new ColumnDescriptor5("NAME", ROUTINES_TABLE, ROUTINES_TABLE, "Name", "ROUTINE_NAME", STRING_FIELD_KIND,
            192, 253, 1, 0),
        new ColumnDescriptor5("TYPE", ROUTINES_TABLE, ROUTINES_TABLE, "Type", "ROUTINE_TYPE", STRING_FIELD_KIND,
            27, 253, 1, 0),
        new ColumnDescriptor5("DEFINER", ROUTINES_TABLE, ROUTINES_TABLE, "Definer", "DEFINER", STRING_FIELD_KIND,
            231, 253, 1, 0),
        new ColumnDescriptor5("MODIFIED", ROUTINES_TABLE, ROUTINES_TABLE, "Modified", "LAST_ALTERED", BINARY_CHARSET_ID,
            19, 12, 1, 0),
        new ColumnDescriptor5("CREATED", ROUTINES_TABLE, ROUTINES_TABLE, "Created", "CREATED", BINARY_CHARSET_ID,
            19, 12, 1, 0),
        new ColumnDescriptor5("SECURITY_TYPE", ROUTINES_TABLE, ROUTINES_TABLE, "Security_type", "SECURITY_TYPE", STRING_FIELD_KIND,
            21, 253, 1, 0),
        new ColumnDescriptor5("COMMENT", ROUTINES_TABLE, ROUTINES_TABLE, "Comment", "ROUTINE_COMMENT", STRING_FIELD_KIND,
            589815, 253, 1, 0),
        new ColumnDescriptor5("CHARACTER_SET_CLIENT", ROUTINES_TABLE, ROUTINES_TABLE, "character_set_client", "CHARACTER_SET_CLIENT", STRING_FIELD_KIND,
            96, 253, 1, 0),
        new ColumnDescriptor5("COLLATION_CONNECTION", ROUTINES_TABLE, ROUTINES_TABLE, "collation_connection", "COLLATION_CONNECTION", STRING_FIELD_KIND,
            96, 253, 1, 0),
        new ColumnDescriptor5("DATABASE_COLLATION", ROUTINES_TABLE, ROUTINES_TABLE, "Database Collation", "DATABASE_COLLATION", STRING_FIELD_KIND,
                96, 253, 1, 0)
    };

    /**
     * Eighteen table-status columns. Only NAME and COMMENT carry the not-null bit; COLLATION reads
     * TABLE_COLLATION and ROWS reads TABLE_ROWS, so labels and source names do not always match.
     */
    public static ColumnDescriptor5[] TABLES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("NAME", TABLES_TABLE, TABLES_TABLE, "Name", "TABLE_NAME", STRING_FIELD_KIND, 192,
                253, 1, 0),
        new ColumnDescriptor5("ENGINE", TABLES_TABLE, TABLES_TABLE, "Engine", "ENGINE", STRING_FIELD_KIND, 192,
                253, 0, 0),
        new ColumnDescriptor5("VERSION", TABLES_TABLE, TABLES_TABLE, "Version", "VERSION", BINARY_CHARSET_ID, 21,
                8, 0, 0),
        new ColumnDescriptor5("ROW_FORMAT", TABLES_TABLE, TABLES_TABLE, "Row_format", "ROW_FORMAT",
                STRING_FIELD_KIND, 30, 253, 0, 0),
        new ColumnDescriptor5("ROWS", TABLES_TABLE, TABLES_TABLE, "Rows", "TABLE_ROWS", BINARY_CHARSET_ID,
                21, 8, 0, 0),
        new ColumnDescriptor5("AVG_ROW_LENGTH", TABLES_TABLE, TABLES_TABLE, "Avg_row_length",
                "AVG_ROW_LENGTH", BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("DATA_LENGTH", TABLES_TABLE, TABLES_TABLE, "Data_length", "DATA_LENGTH",
                BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("MAX_DATA_LENGTH", TABLES_TABLE, TABLES_TABLE, "Max_data_length",
                "MAX_DATA_LENGTH", BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("INDEX_LENGTH", TABLES_TABLE, TABLES_TABLE, "Index_length", "INDEX_LENGTH",
                BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("DATA_FREE", TABLES_TABLE, TABLES_TABLE, "Data_free", "DATA_FREE",
                BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("AUTO_INCREMENT", TABLES_TABLE, TABLES_TABLE, "Auto_increment",
                "AUTO_INCREMENT", BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("CREATE_TIME", TABLES_TABLE, TABLES_TABLE, "Create_time", "CREATE_TIME",
                BINARY_CHARSET_ID, 19, 12, 0, 0),
        new ColumnDescriptor5("UPDATE_TIME", TABLES_TABLE, TABLES_TABLE, "Update_time", "UPDATE_TIME",
                BINARY_CHARSET_ID, 19, 12, 0, 0),
        new ColumnDescriptor5("CHECK_TIME", TABLES_TABLE, TABLES_TABLE, "Check_time", "CHECK_TIME",
                BINARY_CHARSET_ID, 19, 12, 0, 0),
        new ColumnDescriptor5("COLLATION", TABLES_TABLE, TABLES_TABLE, "Collation", "TABLE_COLLATION",
                STRING_FIELD_KIND, 96, 253, 0, 0),
        new ColumnDescriptor5("CHECKSUM", TABLES_TABLE, TABLES_TABLE, "Checksum", "CHECKSUM",
                BINARY_CHARSET_ID, 21, 8, 0, 0),
        new ColumnDescriptor5("CREATE_OPTIONS", TABLES_TABLE, TABLES_TABLE, "Create_options",
                "CREATE_OPTIONS", STRING_FIELD_KIND, 765, 253, 0, 0),
        new ColumnDescriptor5("COMMENT", TABLES_TABLE, TABLES_TABLE, "Comment", "TABLE_COMMENT",
                STRING_FIELD_KIND, 6144, 253, 1, 0),
    };

    /**
     * A name/value pair for variable listings in which only VARIABLE_NAME is marked not-null.
     * SESSION_VARIABLES_COLUMNS repeats this layout under the table name "SESSION".
     */
    public static ColumnDescriptor5[] VARIABLES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("VARIABLE_NAME", "VARIABLES", "VARIABLES", "Variable_name",
            "VARIABLE_NAME", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("VALUE", "VARIABLES", "VARIABLES", "Value",
            "VARIABLE_VALUE", STRING_FIELD_KIND, 3072, 253, 0, 0)
    };

    /**
     * Three columns with no table. LEVEL and MESSAGE use DEFAULT_CHARSET_ID with 31 as the last
     * argument. CODE uses type code 3, size 4 and flags 161, a value that contains the not-null
     * bit 1 among other bits.
     */
    public static ColumnDescriptor5[] ERROR_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("LEVEL", "", "", "Level", "", DEFAULT_CHARSET_ID,
            21, 253, 1, 31),
        new ColumnDescriptor5("CODE", "", "", "Code", "", BINARY_CHARSET_ID,
            4, 3, 161, 0),
        new ColumnDescriptor5("MESSAGE", "", "", "Message", "", DEFAULT_CHARSET_ID, 1536,
            253, 1, 31)
    };

    public static ColumnDescriptor5[] SESSION_VARIABLES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("VARIABLE_NAME", "SESSION", "SESSION",
            "Variable_name", "VARIABLE_NAME", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("VALUE", "SESSION", "SESSION",
            "Value", "VARIABLE_VALUE", STRING_FIELD_KIND, 3072, 253, 0, 0)
    };



    /**
     * Five plugin columns. Each keeps the PLUGIN_ prefix in its name and source column but shows a
     * short label such as Name or Status.
     */
    public static ColumnDescriptor5[] PLUGINS_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("PLUGIN_NAME", "PLUGINS", "PLUGINS", "Name",
            "PLUGIN_NAME", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("PLUGIN_STATUS", "PLUGINS", "PLUGINS", "Status",
            "PLUGIN_STATUS", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("PLUGIN_TYPE", "PLUGINS", "PLUGINS", "Type",
            "PLUGIN_TYPE", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("PLUGIN_LIBRARY", "PLUGINS", "PLUGINS", "Library",
            "PLUGIN_LIBRARY", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("PLUGIN_LICENSE", "PLUGINS", "PLUGINS", "License",
            "PLUGIN_LICENSE", STRING_FIELD_KIND, 192, 253, 1, 0)
    };

    /**
     * Six engine columns whose name, label and source column are the same mixed-case string. All
     * are type code 253 with size 192 and the not-null bit.
     */
    public static ColumnDescriptor5[] ENGINES_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("Engine", "ENGINES", "ENGINES", "Engine",
            "Engine", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("Support", "ENGINES", "ENGINES", "Support",
            "Support", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("Comment", "ENGINES", "ENGINES", "Comment",
            "Comment", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("Transactions", "ENGINES", "ENGINES", "Transactions",
            "Transactions", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("XA", "ENGINES", "ENGINES", "XA",
            "XA", STRING_FIELD_KIND, 192, 253, 1, 0),
        new ColumnDescriptor5("Savepoints", "ENGINES", "ENGINES", "Savepoints",
            "Savepoints", STRING_FIELD_KIND, 192, 253, 1, 0)
    };

    /**
     * One column named and labelled by SystemFunctions.CONNECTION_ID_FUNCTION, with no table, type
     * code 8 and flag 0.
     */
    public static ColumnDescriptor5[] SINGLE_VALUE_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5(SystemFunctions.CONNECTION_ID_FUNCTION, "", "", SystemFunctions.CONNECTION_ID_FUNCTION,
            "", BINARY_CHARSET_ID, 21, 8, 0, 0)
    };

    /**
     * The result of SHOW CREATE TABLE: the table's name and its CREATE TABLE statement.
     */
    public static ColumnDescriptor5[] CREATE_TABLE_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("TABLE", "", "", "Table", "", DEFAULT_CHARSET_ID,
            192, 253, 1, 31),
        new ColumnDescriptor5("CREATE_TABLE", "", "", "Create Table", "", DEFAULT_CHARSET_ID,
            3072, 253, 1, 31)
    };

    /**
     * One column with an empty name and the label help, pairing BINARY_CHARSET_ID with type code
     * 253, size 10 and flag 0.
     */
    public static ColumnDescriptor5[] HELP_COLUMNS = new ColumnDescriptor5[] {
        new ColumnDescriptor5("", "", "", "help",
            "", BINARY_CHARSET_ID, 10, 253, 0, 0)
    };


    /**
     * Builds fresh descriptors on each call, so callers may change the result without affecting
     * anyone else. With includeCollation, the nine columns run Field, Type, Collation, Null, Key,
     * Default, Extra, Privileges, Comment. Without it, the six are Field, Type, Null, Key,
     * Default, Extra, so Privileges and Comment are dropped along with Collation.
     */
    public static ColumnDescriptor5[] getColumnsTableColumns(boolean includeCollation) {
        ColumnDescriptor5 columnName = new ColumnDescriptor5("FIELD", COLUMNS_TABLE, COLUMNS_TABLE,
                "Field", "COLUMN_NAME", STRING_FIELD_KIND, 192, 253, 1, 0);

        ColumnDescriptor5 columnType = new ColumnDescriptor5("TYPE", COLUMNS_TABLE, COLUMNS_TABLE,
                "Type", "COLUMN_TYPE", STRING_FIELD_KIND, 589815, 253, 1, 0);

        ColumnDescriptor5 isNullable = new ColumnDescriptor5("NULL", COLUMNS_TABLE, COLUMNS_TABLE,
                "Null", "IS_NULLABLE", STRING_FIELD_KIND, 9, 253, 1, 0);

        ColumnDescriptor5 keyType = new ColumnDescriptor5("KEY", COLUMNS_TABLE, COLUMNS_TABLE,
                "Key", "COLUMN_KEY", STRING_FIELD_KIND, 9, 253, 1, 0);

        // Default has flag 0 instead of the not-null bit, as does Collation below; every other
        // column here is marked not-null.
        ColumnDescriptor5 defaultValue = new ColumnDescriptor5("DEFAULT", COLUMNS_TABLE, COLUMNS_TABLE,
                "Default", "COLUMN_DEFAULT", STRING_FIELD_KIND, 589815, 253, 0, 0);

        ColumnDescriptor5 extra = new ColumnDescriptor5("EXTRA", COLUMNS_TABLE, COLUMNS_TABLE,
                "Extra", "EXTRA", STRING_FIELD_KIND, 81, 253, 1, 0);

        ColumnDescriptor5 collation = new ColumnDescriptor5("COLLATION", COLUMNS_TABLE, COLUMNS_TABLE,
            "Collation", "COLLATION_NAME", STRING_FIELD_KIND, 96, 253, 0, 0);

        ColumnDescriptor5 privileges = new ColumnDescriptor5("PRIVILEGES", COLUMNS_TABLE, COLUMNS_TABLE,
            "Privileges", "PRIVILEGES", STRING_FIELD_KIND, 240, 253, 1, 0);

        ColumnDescriptor5 comment = new ColumnDescriptor5("COMMENT", COLUMNS_TABLE, COLUMNS_TABLE,
            "Comment", "COLUMN_COMMENT", STRING_FIELD_KIND, 3072, 253, 1, 0);
        if (includeCollation) {
            return new ColumnDescriptor5[] { columnName, columnType, collation, isNullable, keyType, defaultValue, extra, privileges, comment };
        } else {
            return new ColumnDescriptor5[] { columnName, columnType, isNullable, keyType, defaultValue, extra};
        }
    }

    /**
     * Returns one SCHEMATA column named and labelled by the caller. maxLength goes into the sixth
     * argument, the slot the other builders fill with a kind or charset id, while the size slot
     * stays fixed at 192.
     */
    public static ColumnDescriptor5[] getSchemataColumns(String fieldName, String fieldAlias, String originalFieldName,
                                                       int maxLength) {
        return new ColumnDescriptor5[] {
                new ColumnDescriptor5(fieldName, SCHEMATA_TABLE, SCHEMATA_TABLE, fieldAlias, originalFieldName,
                        maxLength, 192, 253, 1, 0)
        };
    }

    /**
     * Returns the caller's name column alone, or followed by a fixed TABLE_TYPE column when
     * isIncludeType is true. Both columns sit under the table name TABLE_NAMES and are marked
     * not-null.
     */
    public static ColumnDescriptor5[] getTableNamesColumns(boolean isIncludeType, String fieldName,
                                                                 String fieldAlias, String originalFieldName) {
        ColumnDescriptor5 columnName = new ColumnDescriptor5(fieldName, "TABLE_NAMES", "TABLE_NAMES", fieldAlias,
                originalFieldName, STRING_FIELD_KIND, 192, 253, 1, 0);

        if (isIncludeType) {
            ColumnDescriptor5 columnType = new ColumnDescriptor5("TABLE_TYPE", "TABLE_NAMES", "TABLE_NAMES", "TABLE_TYPE",
                    "TABLE_TYPE", STRING_FIELD_KIND, 192, 253, 1, 0);
            return new ColumnDescriptor5[] { columnName, columnType };
        }

        return new ColumnDescriptor5[] { columnName };
    }

    /**
     * Shortcut for getNamedColumns with STRING_FIELD_KIND as the kind.
     */
    public static ColumnDescriptor5[] getVarcharColumns(String fieldName) {
        return getNamedColumns(fieldName, STRING_FIELD_KIND);
    }

    /**
     * One tableless column whose name also serves as its label, with size 28, type code 253, flag
     * 0 and 31 as the last argument. The kind is placed in the sixth argument unchanged.
     */
    public static ColumnDescriptor5[] getNamedColumns(String fieldName, int kind) {
        return new ColumnDescriptor5[] {
            new ColumnDescriptor5(fieldName, "", "", fieldName, "", kind, 28, 253, 0, 31)
        };
    }

    public static ColumnDescriptor5[] getSqlModeColumns(String fieldName, int kind) {
        if (fieldName.equalsIgnoreCase("SQL_MODE")) {
            return new ColumnDescriptor5[] {
                new ColumnDescriptor5("SQL_MODE", "", "", "@@SQL_MODE", "", DEFAULT_CHARSET_ID, 186,
                        253, 0, 31)
            };
        }
        return getNamedColumns(fieldName, kind);
    }

    /**
     * Linear scan that returns the first column whose alias matches columnAlias, ignoring case, or
     * null when nothing matches or the array is empty. columnAlias must not be null because
     * equalsIgnoreCase is called on it; a column whose alias is null simply never matches.
     */
    public static ColumnDescriptor5 findColumnByAlias(ColumnDescriptor5[] columns, String columnAlias) {
        for (int i = 0; i < columns.length; i++) {
            ColumnDescriptor5 column = columns[i];
            if (columnAlias.equalsIgnoreCase(column.getAlias())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Converts the driver's result metadata into one descriptor per column, in the same order.
     * kind becomes the sixth argument for every column except those of type code 252. It also
     * selects the charset whose bytes per character widen the sizes of type 253 columns.
     */
    public static ColumnDescriptor5[] getResultSetColumns(IResultSet resultSet, int kind) throws ConnectorException {
        ColumnInfo[] columnInfoArray;
        // Any failure while fetching metadata is rethrown as ConnectorException, carrying the
        // message from StringUtils3.getErrorMessage and the original exception as cause.
        try {
            columnInfoArray = resultSet.getMetadata();
        } catch (Exception e) {
            throw new ConnectorException(null, StringUtils3.getErrorMessage(e), e);
        }
        // Null metadata yields an empty array rather than null, so callers can loop over the
        // result without a null check.
        if (columnInfoArray == null) {
            return new ColumnDescriptor5[0];
        }

        int columnCount = columnInfoArray.length;
        ColumnDescriptor5[] columns = new ColumnDescriptor5[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // The alias, else the column name, is used as the name, alias and original name alike.
            String columnName = columnInfoArray[i].getColumnAlias() != null ? columnInfoArray[i].getColumnAlias() : columnInfoArray[i].getColumnName();
            // The driver's data type is mapped to the numeric type code that decides the size
            // scaling and the 252 handling below.
            int dataTypeId = DataTypeMapper.toMysqlType(columnInfoArray[i].getDataType());
            String tableName = columnInfoArray[i].getTableName();
            // charset for this column only; JSON columns switch it to binary
            int columnKind = kind;

            int columnSize = columnInfoArray[i].getColumnSize();
            // For type code 253, the size is scaled by the charset's bytes per character: if
            // CharsetInfo.forId(kind) reports 4 bytes, a size of 50 becomes 200. When no charset
            // matches the id, the size is kept as reported.
            if (dataTypeId == 253) {
                CharsetInfo charsetInfo = CharsetInfo.forId(columnKind);
                if (charsetInfo != null) {
                    columnSize = columnSize * charsetInfo.getMaxBytesPerChar();
                }
            }

            // The scale from the metadata becomes the descriptor's decimals, the last constructor
            // argument.
            int decimalPlaces = columnInfoArray[i].getScale();
            boolean isNullable = columnInfoArray[i].getIsNullable();
            boolean isPrimaryKey = columnInfoArray[i].getIsKey();
            boolean isAutoIncrement = columnInfoArray[i].getIsAutoIncrement();
            // Every key column also gets the unique bit, because isUniqueKey only copies
            // isPrimaryKey.
            boolean isUniqueKey = isPrimaryKey;
            // Flag bits are 1 when not nullable, 2 for a key, 0x200 for auto-increment and 4 for
            // unique. A non-null auto-increment key column gives 1|2|0x200|4 = 0x207.
            int flags = 0;
            if (!isNullable) {
                flags = flags | 1;
            }
            if (isPrimaryKey) {
                flags = flags | 2;
            }
            if (isAutoIncrement) {
                flags = flags | 0x200;
            }
            if (isUniqueKey) {
                flags = flags | 4;
            }

            // Type code 252 adds bit 0x80 on top of the bits above and replaces the kind with
            // BINARY_CHARSET_ID.
            if (dataTypeId == 252) {
                flags |= 0x80;
                columnKind = BINARY_CHARSET_ID;
            }

            // The single derived name fills the name, alias and original-name slots, and tableName
            // fills both table slots.
            columns[i] = new ColumnDescriptor5(columnName, tableName, tableName, columnName, columnName,
                    columnKind, columnSize, dataTypeId, flags, decimalPlaces);
        }

        return columns;
    }

    /**
     * Builds one descriptor from a metadata row whose attributes are read with the FIELD_ keys.
     * Missing table or column names become empty strings, and the size falls back to 0. The name
     * and table also fill the original slots, kind passes through unchanged, and decimals are
     * always 5.
     */
    public static ColumnDescriptor5 getRowColumn(ResultRow row, int kind, int maxBytes) throws ConnectorException {
        String tableName = StringUtils3.defaultIfNull(row.getAttribute(FIELD_TABLE_NAME), "");
        String originalTableName = tableName;
        String columnName = StringUtils3.defaultIfNull(row.getAttribute(FIELD_COLUMN_NAME), "");
        String originalColumnName = columnName;
        int maxLength = StringUtils3.parseInt(row.getAttribute(FIELD_COLUMN_SIZE), 0);
        int dataType = DataTypeMapper.toMysqlType(StringUtils3.defaultIfNull(row.getAttribute(FIELD_MYSQL_DATA_TYPE), ""));
        // Type codes 15, 253 and 254 have their size multiplied by maxBytes, so a ColumnSize of 20
        // with maxBytes 3 gives 60. Other type codes keep the size as read.
        if (dataType == 15 || dataType == 253 || dataType == 254) {
            maxLength = maxLength * maxBytes;
        }
        // The value is inverted: a row marked nullable gives flag 0, while a row marked not
        // nullable, or lacking the attribute, gets the not-null bit 1, because false is passed as
        // the fallback.
        int isNullable = StringUtils3.asBoolean(row.getAttribute(FIELD_IS_NULLABLE), false) ? 0 : 1;
        // A key row gets bits 2, 4 and 0x200 together (0x206), so unlike in getResultSetColumns
        // every key is also flagged auto-increment. A non-null key column ends up with flags
        // 0x207.
        int isKey = StringUtils3.asBoolean(row.getAttribute(FIELD_IS_KEY), false) ? (2 | 4 | 0x200) : 0;

        return new ColumnDescriptor5(columnName, tableName, originalTableName, columnName, originalColumnName,
            kind, maxLength, dataType, isNullable | isKey, 5);
    }
}
