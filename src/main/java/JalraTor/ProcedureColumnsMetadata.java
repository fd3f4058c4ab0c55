/*
 * Names the twenty result columns of a procedure-columns metadata listing. At class load it builds
 * the matching ResultColumn array, giving each column a size argument and a JDBC type. Callers use
 * the constants for names and the array for positions, which the trailing comments index 0 to 19.
 */
package JalraTor;

import java.sql.Types;

public class ProcedureColumnsMetadata {

    /**
     * Each constant also names the matching ResultColumn in the array below.
     */
    public static final String PROCEDURE_CAT_COLUMN = "PROCEDURE_CAT";

    public static final String PROCEDURE_SCHEM_COLUMN = "PROCEDURE_SCHEM";

    public static final String PROCEDURE_NAME_COLUMN = "PROCEDURE_NAME";

    public static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";

    public static final String COLUMN_TYPE_COLUMN = "COLUMN_TYPE";

    public static final String DATA_TYPE_COLUMN = "DATA_TYPE";

    public static final String TYPE_NAME_COLUMN = "TYPE_NAME";

    public static final String PRECISION_COLUMN = "PRECISION";

    public static final String LENGTH_COLUMN = "LENGTH";

    public static final String SCALE_COLUMN = "SCALE";

    public static final String RADIX_COLUMN = "RADIX";

    public static final String NULLABLE_COLUMN = "NULLABLE";

    public static final String REMARKS_COLUMN = "REMARKS";

    public static final String COLUMN_DEF_COLUMN = "COLUMN_DEF";

    public static final String SQL_DATA_TYPE_COLUMN = "SQL_DATA_TYPE";

    public static final String SQL_DATETIME_SUB_COLUMN = "SQL_DATETIME_SUB";

    public static final String CHAR_OCTET_LENGTH_COLUMN = "CHAR_OCTET_LENGTH";

    public static final String ORDINAL_POSITION_COLUMN = "ORDINAL_POSITION";

    public static final String IS_NULLABLE_COLUMN = "IS_NULLABLE";

    public static final String SPECIFIC_NAME_COLUMN = "SPECIFIC_NAME";

    /**
     * Assigned by the static initializer below when the class loads, so it is non-null before any
     * other code can read it.
     */
    public static ResultColumn[] columns = null;

    /** A static constructor for building the column objects. */
    static {
        // Text columns use Types.VARCHAR and the codes, lengths and positions use Types.INTEGER,
        // except PRECISION, which is declared VARCHAR. The second argument ranges from 5 for short
        // fields to 512 for procedure and column names.
        columns = new ResultColumn[] {
            new ResultColumn(PROCEDURE_CAT_COLUMN, 255, Types.VARCHAR),//0
            new ResultColumn(PROCEDURE_SCHEM_COLUMN, 255, Types.VARCHAR),//1
            new ResultColumn(PROCEDURE_NAME_COLUMN, 512, Types.VARCHAR),//2
            new ResultColumn(COLUMN_NAME_COLUMN, 512, Types.VARCHAR),//3
            new ResultColumn(COLUMN_TYPE_COLUMN, 12, Types.INTEGER),//4
            new ResultColumn(DATA_TYPE_COLUMN, 12, Types.INTEGER),//5
            new ResultColumn(TYPE_NAME_COLUMN, 32, Types.VARCHAR),//6
            new ResultColumn(PRECISION_COLUMN, 12, Types.VARCHAR),//7
            new ResultColumn(LENGTH_COLUMN, 32, Types.INTEGER),//8
            new ResultColumn(SCALE_COLUMN, 5, Types.INTEGER),//9
            new ResultColumn(RADIX_COLUMN, 5, Types.INTEGER),//10
            new ResultColumn(NULLABLE_COLUMN, 5, Types.INTEGER),//11
            new ResultColumn(REMARKS_COLUMN, 512, Types.VARCHAR),//12
            new ResultColumn(COLUMN_DEF_COLUMN, 255, Types.VARCHAR),//13
            new ResultColumn(SQL_DATA_TYPE_COLUMN, 12, Types.INTEGER),//14
            new ResultColumn(SQL_DATETIME_SUB_COLUMN, 32, Types.INTEGER),//15
            new ResultColumn(CHAR_OCTET_LENGTH_COLUMN, 12, Types.INTEGER),//16
            new ResultColumn(ORDINAL_POSITION_COLUMN, 12, Types.INTEGER),//17
            new ResultColumn(IS_NULLABLE_COLUMN, 5, Types.VARCHAR),//18
            new ResultColumn(SPECIFIC_NAME_COLUMN, 255, Types.VARCHAR), //19
        };
    }
    
}
