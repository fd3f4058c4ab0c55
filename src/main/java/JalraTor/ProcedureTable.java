/*
 * Builds a procedures catalog result. For each catalog entry it lists the procedures and their
 * parameters from that entry's data access, and turns each procedure into a row with fixed routine
 * attributes. The rows are returned as a list-backed result set using the inherited columns and
 * null value.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;

import java.util.ArrayList;
import java.util.List;

final class ProcedureTable extends ColumnMetaDataBase {

    /**
     * One parameter holder is reused for every procedure; getResultSet refills it just before each
     * row is built.
     */
    private final ProcedureParameters paramList;

    public ProcedureTable(CatalogList catalogs, MetaInfo[] metaInfos)
            throws Exception {
        super(catalogs, metaInfos);
        this.paramList = new ProcedureParameters();
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        List<ResultRow> rows = new ArrayList<ResultRow>();

        for (CatalogEntry catalog : getCatalogList().entries) {
            SpInfo[] spInfos = new SpInfo[0];
            // When a catalog's procedure lookup fails, the error is logged if a row handler is
            // set, the catalog contributes no rows, and the loop moves on.
            try {
                spInfos = catalog.value.getProcedures((String) null, (String) null);
            } catch (Exception ex) {
                if (rowHandler != null)
                    rowHandler.log(0, queryText, StringUtils3.getErrorMessage(ex));
            }

            for (SpInfo sp : spInfos) {
                SpParameterInfo[] spParameters = new SpParameterInfo[0];
                try {
                    // A failed parameter lookup is logged the same way and leaves an empty
                    // parameter array, so the procedure still gets a row.
                    spParameters = catalog.value.getProcedureParameters(null, null, sp.getProcedureName());
                } catch (Exception ex) {
                    if (rowHandler != null)
                        rowHandler.log(0, queryText, StringUtils3.getErrorMessage(ex));
                }

                paramList.setProcedureName(sp.getProcedureName());
                paramList.setParameters(spParameters);

                rows.add(this.buildProcedureRow(catalog, sp, paramList));
            }
        }

        return new ListResultSet2(columns, rows, nullValue);
    }

    private ResultRow buildProcedureRow(CatalogEntry catalog, SpInfo sp, ProcedureParameters paramList)
            throws ConnectorException {

        ResultRow row = RowBufferFactory.create();

        row.putAttribute("db", catalog.name);
        row.putAttribute("name", sp.getProcedureName());
        row.putAttribute("type", "PROCEDURE");
        row.putAttribute("specific_name", sp.getProcedureName());

        // Language, data access, determinism, security, body and character set values are fixed
        // text, the same for every procedure.
        row.putAttribute("language", "SQL");
        row.putAttribute("sql_data_access", "READS_SQL_DATA");
        row.putAttribute("is_deterministic", "NO");
        row.putAttribute("security_type", "DEFINER");

        // The parameter list is read now, while the shared paramList still holds this procedure's
        // parameters.
        row.putAttribute("param_list", paramList.getParamList());
        row.putAttribute("body", "BEGIN \r\n END");
        row.putAttribute("definer", "admin@localhost");
        // Created and modified take the current time when the row is built, so they change between
        // calls.
        row.putAttribute("created", DateTimeValue3.formatNow("yyyy-MM-dd HH:mm:ss"));
        row.putAttribute("modified", DateTimeValue3.formatNow("yyyy-MM-dd HH:mm:ss"));
        row.putAttribute("returns", "");
        row.putAttribute("body_utf8", "BEGIN \r\n END");
        row.putAttribute("sql_mode", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        row.putAttribute("comment", sp.getDescription());
        row.putAttribute("character_set_client", "utf8");
        row.putAttribute("collation_connection", "utf8_general_ci");
        row.putAttribute("database_collation", "utf8_general_ci");

        return row;
    }

}
