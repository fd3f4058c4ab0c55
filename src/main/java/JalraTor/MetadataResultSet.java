/*
 * A result set that carries column metadata but never any rows, so callers see the shape of a
 * catalog result without data. loadColumns replaces the metadata with a new builder initialised
 * from a ColumnSpec3 array, and loadEmpty does the same with null. next always returns false and
 * close does nothing. The three static arrays are built once in the static initializer, with
 * column names that follow the JDBC procedure, primary key and foreign key metadata layouts.
 */
package JalraTor;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class MetadataResultSet extends GenericStatementWrapper {

    public static final ColumnSpec3[] PROCEDURE_COLUMNS;
    public static final ColumnSpec3[] TABLE_COLUMNS;
    protected static final ColumnSpec3[] FOREIGN_KEY_COLUMNS;

    MetadataResultSet(AbstractOdbcConnection connection) {
        super(connection, null, 0L);
    }

    @Override
    void loadEmpty() throws SQLException {
        loadColumns((ColumnSpec3[]) null);
    }

    @Override
    void loadColumns(ColumnSpec3[] metadata) throws SQLException {
        // Each call builds a new builder, so loading columns twice keeps only the last layout.
        metaData = new ColumnMetadataBuilder();
        this.metaData.initialize(metadata);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return metaData;
    }

    /**
     * The same name string fills both name arguments of ColumnSpec3.
     */
    private static ColumnSpec3 column(int pos, String name, int type, int len) {
        return new ColumnSpec3(pos, type, len, name, name);
    }

    @Override
    public boolean next() throws SQLException {
        // Returning false on the first call makes the set behave as empty from the start.
        return false;
    }

    @Override
    public void close() throws SQLException {

    }

    static {
        // The type values 12 and 5 equal the java.sql.Types codes for VARCHAR and SMALLINT. The
        // last argument is the length, so PROCEDURE_NAME, for example, is a VARCHAR of length 512.
        PROCEDURE_COLUMNS = new ColumnSpec3[]{column(1, "PROCEDURE_CAT", 12, 255), column(2, "PROCEDURE_SCHEM", 12, 255), column(3, "PROCEDURE_NAME", 12, 512), column(4, "NUM_INPUT_PARAMS", 12, 32), column(5, "NUM_OUTPUT_PARAMS", 12, 32), column(6, "NUM_RESULT_SETS", 12, 32), column(7, "REMARKS", 12, 1024), column(8, "PROCEDURE_TYPE", 5, 5)
        };
        TABLE_COLUMNS = new ColumnSpec3[]{column(1, "TABLE_CAT", 12, 255), column(2, "TABLE_SCHEM", 12, 255), column(3, "TABLE_NAME", 12, 512), column(4, "COLUMN_NAME", 12, 512), column(5, "KEY_SEQ", 5, 5), column(6, "PK_NAME", 12, 512)
        };
        FOREIGN_KEY_COLUMNS = new ColumnSpec3[]{column(1, "PKTABLE_CAT", 12, 255), column(2, "PKTABLE_SCHEM", 12, 255), column(3, "PKTABLE_NAME", 12, 512), column(4, "PKCOLUMN_NAME", 12, 512), column(5, "FKTABLE_CAT", 12, 255), column(6, "FKTABLE_SCHEM", 12, 255), column(7, "FKTABLE_NAME", 12, 512), column(8, "FKCOLUMN_NAME", 12, 512), column(9, "KEY_SEQ", 5, 5), column(10, "UPDATE_RULE", 5, 5), column(11, "DELETE_RULE", 5, 5), column(12, "FK_NAME", 12, 512), column(13, "PK_NAME", 12, 512), column(14, "DEFERRABILITY", 5, 5)
        };
    }
}
