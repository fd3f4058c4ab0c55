package JalraTor;

import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;

/**
 * Builds one MySQL-style PARAMETERS row per parameter of each procedure in the listed catalogs.
 * Result columns and return values are not parameters and are left out.
 */
final class ParametersTable extends ColumnMetaDataBase {

    public ParametersTable(CatalogList catalogs, MetaInfo[] infos) {
        super(catalogs, infos);
    }

    @Override
    public IResultSet getResultSet() throws Exception {
        ListResultSet result = new ListResultSet(columns, nullValue);
        for (CatalogEntry entry : copyConnectionParams().entries) {
            for (SpInfo procedure : entry.value.getProcedures(null, null)) {
                String name = procedure.getProcedureName();
                for (SpParameterInfo parameter : entry.value.getProcedureParameters(null, null, name)) {
                    String mode = modeOf(parameter.getParamType());
                    if (mode != null) {
                        result.addRow(buildRow(entry.name, name, parameter, mode));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The MySQL mode of a JDBC procedure column kind, or null for a kind that is not a parameter.
     */
    private static String modeOf(int paramType) {
        switch (paramType) {
            case 1:
                return "IN";
            case 2:
                return "INOUT";
            case 4:
                return "OUT";
            default:
                return null;
        }
    }

    private Object[] buildRow(String schema, String procedure, SpParameterInfo parameter, String mode) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i].getColumnName();
            if ("SPECIFIC_CATALOG".equalsIgnoreCase(column)) {
                values[i] = "def";
            } else if ("SPECIFIC_SCHEMA".equalsIgnoreCase(column)) {
                values[i] = schema;
            } else if ("SPECIFIC_NAME".equalsIgnoreCase(column)) {
                values[i] = procedure;
            } else if ("ORDINAL_POSITION".equalsIgnoreCase(column)) {
                values[i] = Integer.valueOf(parameter.getOrdinal());
            } else if ("PARAMETER_MODE".equalsIgnoreCase(column)) {
                values[i] = mode;
            } else if ("PARAMETER_NAME".equalsIgnoreCase(column)) {
                values[i] = parameter.getParameterName();
            } else if ("DATA_TYPE".equalsIgnoreCase(column) || "DTD_IDENTIFIER".equalsIgnoreCase(column)) {
                values[i] = parameter.getDataTypeName();
            } else if ("CHARACTER_MAXIMUM_LENGTH".equalsIgnoreCase(column) || "CHARACTER_OCTET_LENGTH".equalsIgnoreCase(column)) {
                values[i] = Integer.valueOf(parameter.getColumnSize());
            } else if ("NUMERIC_PRECISION".equalsIgnoreCase(column)) {
                values[i] = Integer.valueOf(parameter.getPrecision());
            } else if ("NUMERIC_SCALE".equalsIgnoreCase(column)) {
                values[i] = Integer.valueOf(parameter.getScale());
            } else if ("ROUTINE_TYPE".equalsIgnoreCase(column)) {
                values[i] = "PROCEDURE";
            }
        }
        return values;
    }
}
