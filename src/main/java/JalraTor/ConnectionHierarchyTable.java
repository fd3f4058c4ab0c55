/*
 * Provides the metadata table sys_connection_hierarchy, with one row per name in
 * DriverInfo.connectionContexts: the name and the text of its JSON resource. initialize fills the
 * two columns before calling the base initialize. queryRows walks the contexts in array order,
 * skips names that fail an optional Context filter, and reads each resource while building that
 * row.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlQueryStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class ConnectionHierarchyTable extends AbstractMetaTable {
    public static final int CONTEXT_INDEX = 0;
    public static final int DEFINITION_INDEX = 1;

    public static final String[] contextNames = DriverInfo.connectionContexts;

    public ConnectionHierarchyTable() throws Exception {
        super("sys_connection_hierarchy");
    }

    @Override
    public void initialize() throws Exception {
        columns = new ColumnInfo[2];
        columns[CONTEXT_INDEX] = createVarcharColumn(CONTEXT_INDEX, "Context", 255);
        columns[DEFINITION_INDEX] = createVarcharColumn(DEFINITION_INDEX, "Definition", 20000);
        super.initialize();
    }


    @Override
    public List<ResultRow> queryRows(IDataAccess connection, SqlQueryStatement query, QueryParameterCollection parms) throws Exception {
        // A null filter value means no Context filter applies, so every context yields a row.
        String filterValue = getFilterValue(query, "Context", parms);
        List items = new ArrayList();
        ColumnInfo[] cols = appendColumns(columns, null);
        HashMap colMap = indexColumnsByName(cols);

        for (int i = 0; i < contextNames.length; i++) {
            String context = contextNames[i];
            if (filterValue != null && !StringUtils3.matches(filterValue, context))
                continue;

            // Each context's definition is stored as a JSON resource named after it
            String resourcePath = "/resources/" + context.substring(1) + ".json";
            String resourceText;
            try {
                resourceText = StringUtils3.readResource(resourcePath);
            } catch (Exception ex) {
                // A failed read aborts the whole query instead of skipping that context.
                throw ErrorFactory4.createException("Core", "Error reading the resource file : '{0}'", ex, new Object[]{resourcePath});
            }

            Vector vector = new Vector(cols.length);
            // setSize pads the vector with nulls; a new Vector has size 0, so set(0, …) would
            // throw without it. Any columns beyond the first two stay null.
            vector.setSize(cols.length);
            vector.set(0, context);
            vector.set(1, resourceText);
            RowKey data = new RowKey("", new AttributeMap(false, colMap, vector, null));
            items.add(new ItemAdapter(data, true));
        }
        return items;
    }


}
