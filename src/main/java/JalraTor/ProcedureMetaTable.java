/*
 * Produces a routine-metadata result set with one row per stored procedure across every catalog
 * entry. getResultSet asks each entry for its procedures and, for each procedure, its parameters.
 * buildRoutineRow then fills a fixed set of columns, mostly constants, and turns the parameter
 * list into a definition text.
 */
package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;

import java.util.ArrayList;
import java.util.List;

final class ProcedureMetaTable extends ColumnMetaDataBase {
    private ProcedureParameters routineBuilder = new ProcedureParameters();

    public ProcedureMetaTable(CatalogList connectionContext, MetaInfo[] infos) throws Exception {
        super(connectionContext, infos);
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        List list = new ArrayList<ResultRow>();
        for (CatalogEntry entry : getCatalogList().entries) {
            SpInfo[] infos = new SpInfo[0];
            // A failing procedure lookup is logged when a rowHandler exists and leaves the list
            // empty, so that entry adds no rows rather than failing the whole query.
            try {
                infos = entry.value.getProcedures((String) null, (String) null);
            } catch (Exception e) {
                if (rowHandler != null) {
                    rowHandler.log(0, queryText, StringUtils3.getExceptionMessage(e));
                }
            }
            for (SpInfo info : infos) {
                SpParameterInfo[] infos1 = new SpParameterInfo[0];
                // A failing parameter lookup still yields a row for the procedure, built from an
                // empty parameter list.
                try {
                    infos1 = entry.value.getProcedureParameters((String) null, (String) null, info.getProcedureName());
                } catch (Exception e) {
                    if (rowHandler != null) {
                        rowHandler.log(0, queryText, StringUtils3.getExceptionMessage(e));
                    }
                }
                list.add(buildRoutineRow(entry, info, infos1));
            }
        }
        return new ListResultSet2(nullValue, list, columns);
    }

    private ResultRow buildRoutineRow(CatalogEntry entry, SpInfo info, SpParameterInfo[] infos) throws ConnectorException {
        ResultRow row = RowBufferFactory.create();
        row.putAttribute("SPECIFIC_NAME", info.getProcedureName());
        row.putAttribute("ROUTINE_CATALOG", "def");
        // The schema column takes the catalog entry's name, while the catalog column is the
        // constant def.
        row.putAttribute("ROUTINE_SCHEMA", entry.name);
        row.putAttribute("ROUTINE_NAME", info.getProcedureName());
        row.putAttribute("ROUTINE_TYPE", "PROCEDURE");
        row.putAttribute("DATA_TYPE", info.getProcedureType());
        row.putAttribute("ROUTINE_BODY", "SQL");
        // The routine builder is one shared field, so its name and parameters are set right before
        // buildDefinition for each row.
        routineBuilder.setProcedureName(info.getProcedureName());
        routineBuilder.setParameters(infos);
        row.putAttribute("ROUTINE_DEFINITION", routineBuilder.buildDefinition());
        row.putAttribute("PARAMETER_STYLE", "SQL");
        row.putAttribute("IS_DETERMINISTIC", "YES");
        row.putAttribute("SQL_DATA_ACCESS", "CONTAINS SQL");
        row.putAttribute("SECURITY_TYPE", "INVOKER");
        row.putAttribute("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
        row.putAttribute("ROUTINE_COMMENT", info.getDescription());
        row.putAttribute("CHARACTER_SET_CLIENT", "utf8");
        row.putAttribute("COLLATION_CONNECTION", "utf8_general_ci");
        row.putAttribute("DATABASE_COLLATION", "utf8_general_ci");

        return row;
    }
}
