/*
 * Base for response writers that limit output to selected columns. beginOperation reads the
 * request node, and when its odata:restrictcolumns attribute is true it loads a column map, either
 * from the priv:columninfo attribute or from the columns of the current operation. It then records
 * the requested odata:select names by lowercased alias. Subclasses write items, errors and footers
 * using the map through getMapping, getAlias and getType, and formatValue normalizes date and
 * boolean values for output. The maps are kept across calls to beginOperation.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

abstract class ODataSelectColumns implements ResponseWriter {
    public class ColumnMapping {
        public String alias;
        public String type;

        public ColumnMapping(String alias, String type) {
            this.alias = alias;
            this.type = type;
        }
    }

    /**
     * Both collections use the lowercased column name: columnNames keeps load order, and
     * columnMappings gives alias and type.
     */
    protected Hashtable columnMappings;
    protected Vector columnNames;
    protected boolean restrictColumns;
    protected boolean selectAll;
    protected RowKey request;
    protected Hashtable selectedColumns;
    protected Operation table;
    protected static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.ffffzzz";

    public ODataSelectColumns() {
        this.columnMappings = new Hashtable<>();
        this.columnNames = new Vector<>();
        this.request = null;
        this.selectAll = false;
        this.selectedColumns = new Hashtable<>();
        this.restrictColumns = true;
        this.table = null;
    }

    @Override
    public void beginOperation(RequestContext context) throws ConnectorException {
        // The request node is taken from the context only the first time; later operations reuse
        // it.
        if (this.request == null) {
            this.request = context.getInputNode();
        }

        this.restrictColumns = true;
        if (StringUtils3.toBoolean(this.request.getAttribute("odata:restrictcolumns"), false)) {
            this.loadColumnInfo(context);
        } else {
            // Unless the attribute is true, nothing is loaded and no selection is recorded.
            this.restrictColumns = false;
        }

        if (this.restrictColumns) {
            String select = this.request.getAttribute("odata:select", true);
            if (!StringUtils3.isEmpty(select)) {
                String[] names = StringUtils3.split(select, true, ",");

                for (int i = 0; i < names.length; ++i) {
                    // Each selected name is looked up in lowercase and stored under its lowercased
                    // alias, keeping the name as written. For example, selecting "FullName" with
                    // the mapping fullname to alias "Name" stores "name" to "FullName"; an
                    // unmapped name is stored under itself, lowercased.
                    String alias = this.getAlias(names[i].toLowerCase());
                    if (StringUtils3.isEmpty(alias)) {
                        alias = names[i];
                    }

                    this.selectedColumns.put(alias.toLowerCase(), names[i]);
                }
            }

            // selectAll is true only when nothing was selected and the operation has a column
            // named "*"; the priv:columninfo path of loadColumnInfo does not set the operation.
            this.selectAll = this.selectedColumns.size() <= 0 && hasWildcardColumn(this.table);
        }

    }

    @Override
    public abstract void writeItem(RequestContext context, RowKey request) throws ConnectorException;

    @Override
    public abstract void writeError(RequestContext context, ConnectorException error) throws ConnectorException;

    @Override
    public abstract void writeFooter(RequestContext context) throws ConnectorException;

    private void loadColumnInfo(RequestContext context) throws ConnectorException {
        String columnInfo = this.request.getAttribute("priv:columninfo", true);
        if (!StringUtils3.isBlank(columnInfo)) {
            // Each entry has the form name@alias@type, for example "id@Id@int,title@Title@string",
            // and must have all three parts or the indexing below fails.
            String[] entries = StringUtils3.split(columnInfo, ',');

            for (int i = 0; i < entries.length; ++i) {
                String[] parts = StringUtils3.split(entries[i], '@');
                this.columnNames.add(parts[0].toLowerCase());
                this.columnMappings.put(parts[0].toLowerCase(), new ColumnMapping(parts[1], parts[2]));
            }
        } else {
            // The operation comes from the element on top of the runtime elements when there is
            // one; otherwise it is looked up in the operations map by the _opname attribute.
            if (context.runtime.elements.size() > 0) {
                ElementKind element = (ElementKind) context.runtime.elements.peek();
                if (element != null) {
                    this.table = element.getOperation();
                }
            } else {
                String operationName = this.request.getAttribute("_opname", false);
                if (operationName != null) {
                    this.table = (Operation) context.runtime.operations.get(operationName);
                }
            }

            if (this.table != null && this.table.columns.size() > 0) {
                for (int i = 0; i < this.table.columns.size(); ++i) {
                    ColumnDefinition column = this.table.columns.get(i);
                    String name = column.name;
                    String alias = column.alias;
                    // A blank alias falls back to the column's own name.
                    if (StringUtils3.isBlank(alias)) {
                        alias = name;
                    }

                    String type = column.dataType;
                    this.columnNames.add(name.toLowerCase());
                    this.columnMappings.put(name.toLowerCase(), new ColumnMapping(alias, type));
                }
            }
        }

    }

    protected Vector getColumnNames() {
        return this.columnNames;
    }

    protected ColumnMapping getMapping(String name) {
        // A missing or empty name yields an empty mapping or empty strings, never null.
        return !StringUtils3.isEmpty(name) && this.columnMappings.containsKey(name) ? (ColumnMapping) this.columnMappings.get(name) : new ColumnMapping("", "");
    }

    protected String getAlias(String name) {
        return !StringUtils3.isEmpty(name) && this.columnMappings.containsKey(name) ? ((ColumnMapping) this.columnMappings.get(name)).alias : "";
    }

    protected String getType(String name) {
        return !StringUtils3.isEmpty(name) && this.columnMappings.containsKey(name) ? ((ColumnMapping) this.columnMappings.get(name)).type : "";
    }

    public static String formatValue(String value, String type) throws ConnectorException {
        return formatValueWithPattern(value, type, "yyyy-MM-dd'T'HH:mm:ss.ffffzzz");
    }

    public static String formatValueWithPattern(String value, String type, String pattern) throws ConnectorException {
        // Date and datetime values, with the type compared ignoring case, are parsed and
        // reformatted with the pattern. Boolean values are normalized to "true" or "false". Every
        // other type is returned unchanged.
        if (!StringUtils3.equalsIgnoreCase(type, "Date") && !StringUtils3.equalsIgnoreCase(type, "datetime")) {
            if (StringUtils3.equalsIgnoreCase(type, "Boolean")) {
                value = StringUtils3.parseBoolean(value, false) ? "true" : "false";
            }
        } else {
            DateTimeValue date = DateTimeValue.parse(value);
            value = date.format(pattern);
        }

        return value;
    }

    public static boolean hasWildcardColumn(Operation operation) {
        if (operation == null) {
            return false;
        } else {
            for (int i = 0; i < operation.columns.size(); ++i) {
                // The match is exact and case-sensitive.
                if (operation.columns.get(i).name.equals("*")) {
                    return true;
                }
            }

            return false;
        }
    }
}
