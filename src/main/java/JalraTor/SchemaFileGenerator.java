package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.TableInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Creates an rsd file that describes the provided table.
 */

public class SchemaFileGenerator implements Transformer {

    @Override
    public String getDescription() {
        return
                // @formatter:off
                "<rsb:info title=\"CreateSchema\" desc=\"Creates a schema file for the specified table.\">\r\n" +
                "  <input name=\"TableName\"       desc=\"The name of the table.\" required=\"True\"/>\r\n" +
                "  <input name=\"FileName\"        desc=\"The full file path and name of the schema to generate. If not set the FileData output is used instead.\" />\r\n" +
                "  <input name=\"FileStream\"      desc=\"OutputStream to write the created schema.\"  streamoutput=\"true\"  />\r\n" +
                "  <input name=\"SimplifyNames\"   desc=\"Whether to output simple names for columns or not. Default is to simplify.\"/>\r\n" +
                "  <input name=\"GetOp\"           desc=\"The name of the op used for executing a get.\"/>\r\n" +
                "  <input name=\"PostOp\"          desc=\"The name of the op used for executing an insert.\"/>\r\n" +
                "  <input name=\"MergeOp\"         desc=\"The name of the op used for executing an update.\"/>\r\n" +
                "  <input name=\"DeleteOp\"        desc=\"The name of the op used for executing a delete.\"/>\r\n" +
                "  <input name=\"GetDeletedOp\"    desc=\"The name of the op used for executing a getdeleted.\"/>\r\n" +
                "  <output name=\"Result\"         desc=\"Returns Success or Failure.\"/>\r\n" +
                "  <output name=\"FileData\"       desc=\"The generated schema encoded in base64. Only returned if FileName is not set.\"/>\r\n" +
                "</rsb:info>";
                // @formatter:on
    }

    public static final String catalogName = "CatalogName";
    public static final String schemaName = "SchemaName";
    public static final String tableName = "TableName";
    public static final String fileName = "FileName";
    public static final String simplifyNames = "SimplifyNames";
    public static final String getOp = "GetOp";
    public static final String postOp = "PostOp";
    public static final String mergeOp = "MergeOp";
    public static final String deleteOp = "DeleteOp";
    public static final String getDeletedOp = "GetDeletedOp";
    public static final String rsdAttrPrefix = "rsdattr:";
    public static final String useSimpleNames = "UseSimpleNames";
    public static final String version = "20";
    protected ConnectionContext connection;
    protected OperationContext context;
    protected TableInfo table;

    @Override
    public void execute(OperationContext context) throws ConnectorException {
        this.context = context;

        this.connection = (ConnectionContext) context.readValue("connection");
        this.connection.checkAccess("createschema", "CreateSchema");

        String filePathAndName = context.getStringValue(fileName);

        if (!StringUtils3.isNullOrEmpty(filePathAndName)) {
            this.connection.checkAccess("diskio", "CreateSchema");
        }

        OutputStream os = (OutputStream) context.readValue("stream:FileStream");

        StringBuilder rsdContent = new StringBuilder();
        this.buildScript(rsdContent);
        String content = rsdContent.toString();

        if (!StringUtils3.isNullOrEmpty(filePathAndName)) {
            if (!StringUtils3.endsWith(filePathAndName, ".rsd", true)) {
                filePathAndName += ".rsd";
            }

            ProtectedFiles.writeText(context, content, filePathAndName, 2, false);
        } else if (os != null) {
            try {
                byte[] data = StringUtils3.toBytes(content);
                os.write(data);
            } catch (IOException e) {
                throw new ConnectorException("500", StringUtils3.getMessage(e));
            } finally {
                try {
                    os.close();
                } catch (Exception ignored) {
                }

            }
        } else {
            context.putString("filedata", StringUtils3.toBase64(content));
        }

        context.putString("result", "success");
        context.commit();
    }

    protected void buildScript(StringBuilder sb) throws ConnectorException {
        String catalog = StringUtils3.valueOrDefault(this.context.getStringValue(catalogName), null);
        String schema = StringUtils3.valueOrDefault(this.context.getStringValue(schemaName), null);
        String table = this.context.getStringValue(tableName);

        try {
            this.connection.setConnectionProperty("_ignore_generateschemafiles", "true");
        } catch (Exception ignored) {
        }

        this.table = this.fetchTable(catalog, schema, table);
        this.table = this.renameTable(this.table, this.context.getStringValue(fileName));
        ColumnInfo[] cols = this.fetchColumns(catalog, schema, table);

        try {
            this.connection.setConnectionProperty("_ignore_generateschemafiles", "false");
        } catch (Exception ignored) {
        }

        sb.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.cdata.com/ns/rsbscript/2\" xmlns:other=\"http://apiscript.com/ns?v1\">\r\n");
        appendTableInfo(sb, this.table, cols);
        appendAttributes(sb);
        appendOperation(sb, "GET", this.context.getStringValue(getOp), this.table);
        appendOperation(sb, "POST", this.context.getStringValue(postOp), this.table);
        appendOperation(sb, "MERGE", this.context.getStringValue(mergeOp), this.table);
        appendOperation(sb, "DELETE", this.context.getStringValue(deleteOp), this.table);
        appendOperation(sb, "GETDELETED", this.context.getStringValue(getDeletedOp), this.table);

        sb.append("</api:script>");
    }

    protected void appendOperation(StringBuilder sb, String action, String op, TableInfo table) throws ConnectorException {
        if (StringUtils3.equalsIgnoreCase(table.getTableType(), "VIEW") && !StringUtils3.equalsIgnoreCase("GET", action)) {
            return;
        }

        sb.append(operationBlock(action, op));
    }

    protected void appendAttributes(StringBuilder sb) throws ConnectorException {
        ResultRow root = this.context.getRoot();

        for (String key : this.context.getDatabase().getNames("rsdattr:*")) {
            String name = key.substring("rsdattr:".length());
            String value = this.context.getStringValue(key);
            root.setAttribute(name, value);
        }

        if (root != null) {
            // Only backslashes are escaped in the attribute values.
            for (String key : root.getAllNames()) {
                String value = "NULL";

                try {
                    value = root.getAttribute(key);
                } catch (ConnectorException ignored) {
                }

                value = escapeBackslashes(value);
                sb.append("  <api:set attr=\"")
                        .append(StringUtils3.escapeName(key, false, true))
                        .append("\" value=\"")
                        .append(value)
                        .append("\" />\r\n");
            }
        }
    }

    protected void appendTableInfo(StringBuilder sb, TableInfo table, ColumnInfo[] cols) throws ConnectorException {
        boolean simplifyNames = StringUtils3.parseBoolean(this.context.getStringValue(SchemaFileGenerator.simplifyNames), true);
        if (simplifyNames) {
            simplifyNames = StringUtils3.parseBoolean(this.connection.getConnectionProperty(useSimpleNames), true);
        }

        String catalog = this.formatName(simplifyNames, table.getCatalogName(), true, false, false);
        String schema = this.formatName(simplifyNames, table.getSchemaName(), false, true, false);
        String tn = this.formatName(simplifyNames, table.getTableName(), false, false, true);
        sb.append("  <api:info title=\"" + tn + "\" ");
        if (!StringUtils3.isNullOrEmpty(catalog)) {
            sb.append("other:catalog=\"" + catalog + "\" ");
        }

        if (!StringUtils3.isNullOrEmpty(schema)) {
            sb.append("other:schema=\"" + schema + "\" ");
        }

        StringBuilder storeExtraAttributes = new StringBuilder();
        appendExtraInfo(table, storeExtraAttributes);
        if (storeExtraAttributes.length() > 0) {
            storeExtraAttributes.append(" ");
        }

        storeExtraAttributes.append(" other:version=").append("\"").append("20").append("\"");
        sb.append("description=\"" + StringUtils3.escapeXml(StringUtils3.escapeXml(table.getRemark())) + "\"" + storeExtraAttributes.toString() + ">\r\n");
        Hashtable<String, Integer> attrLengths = new Hashtable();
        ArrayList<Hashtable<String, String>> storeNormals = new ArrayList();
        ArrayList<Hashtable<String, String>> storePseudos = new ArrayList();

        for (ColumnInfo col : cols) {
            boolean isPseudoColumn = false;

            try {
                isPseudoColumn = StringUtils3.parseBoolean(col.getExtraInfo("IsPseudoColumn"), false);
            } catch (Exception ignored) {
            }

            if (isPseudoColumn) {
                storePseudos.add(buildColumnAttributes(attrLengths, col, this.table.getTableType(), simplifyNames));
            } else {
                storeNormals.add(buildColumnAttributes(attrLengths, col, this.table.getTableType(), simplifyNames));
            }
        }

        ArrayList<String> attrList = new ArrayList();
        attrList.add("name");
        attrList.add("xs:type");
        attrList.add("key");
        attrList.add("isrequired");
        attrList.add("columnsize");
        attrList.add("precision");
        attrList.add("scale");
        attrList.add("readonly");
        attrList.add("references");
        attrList.add("description");
        attrList.add("isnullable");

        for (String key : StringUtils3.getKeys(attrLengths)) {
            if (!attrList.contains(key)) {
                attrList.add(key);
            }
        }

        int offset = 3;

        int i;
        for (i = 0; i < storeNormals.size(); ++i) {
            sb.append(formatElement(offset, attrLengths, attrList, storeNormals.get(i), false));
        }

        if (storePseudos.size() > 0) {
            sb.append("\r\n");

            for (i = 0; i < storePseudos.size(); ++i) {
                sb.append(formatElement(offset, attrLengths, attrList, storePseudos.get(i), true));
            }
        }

        sb.append("  </api:info>\r\n\r\n");
    }

    protected static void appendExtraInfo(TableInfo table, StringBuilder sb) {
        sb.setLength(0);

        for (String name : StringUtils3.toList(table.listExtraInfoNames())) {
            if (name.toLowerCase().startsWith("other:")) {
                String value = table.getExtraInfo(name);
                sb.append(" " + name.toLowerCase() + "=\"" + StringUtils3.escapeXml(value) + "\"");
            }
        }
    }

    private static void putAttribute(Hashtable<String, Integer> attrLengths, Hashtable<String, String> attributes, String key, String value, boolean allowEmpty) {
        if (value.length() > 0 || allowEmpty) {
            value = escapeBackslashes(value);
            String attr = key + "=\"" + value + "\"";
            trackMaxWidth(attrLengths, key, attr);
            attributes.put(key, attr);
        }
    }

    private static void trackMaxWidth(Hashtable<String, Integer> attrLengths, String attrName, String attr) {
        Integer maxLength = 0;
        if (attrLengths.containsKey(attrName)) {
            maxLength = attrLengths.get(attrName);
        }

        attrLengths.put(attrName, Math.max(attr.length(), maxLength.intValue()));
    }

    protected static Hashtable<String, String> buildColumnAttributes(Hashtable<String, Integer> attrLengths, ColumnInfo col, String tableType, boolean simplifyNames) {
        Hashtable<String, String> attributes = new Hashtable();
        String colName = simplifyNames ? StringUtils3.simplifyName(col.getColumnName()) : StringUtils3.escapeName(col.getColumnName(), false, true);
        putAttribute(attrLengths, attributes, "name", colName, true);
        String type = TypeNames.getTypeName(col.getDataType());
        putAttribute(attrLengths, attributes, "xs:type", type, true);
        boolean key = col.getIsKey();
        putAttribute(attrLengths, attributes, "key", key ? "true" : "", false);
        String isRequired = StringUtils3.valueOrDefault(col.getExtraInfo("IsRequired"), "");
        putAttribute(attrLengths, attributes, "isrequired", isRequired, false);
        String[] colSizeDatas = columnSizes(col);
        putAttribute(attrLengths, attributes, "columnsize", colSizeDatas[0], false);
        putAttribute(attrLengths, attributes, "precision", colSizeDatas[1], false);
        putAttribute(attrLengths, attributes, "scale", colSizeDatas[2], false);
        String readOnly = readOnlyValue(col, tableType);
        putAttribute(attrLengths, attributes, "readonly", readOnly, false);
        String reference = StringUtils3.valueOrDefault(col.getReference(), "");
        putAttribute(attrLengths, attributes, "references", reference, false);
        String remark = StringUtils3.valueOrDefault(col.getDescription(), "");
        remark = StringUtils3.escapeXml(remark);
        putAttribute(attrLengths, attributes, "description", remark, true);
        boolean isNullable = col.getIsNullable();
        putAttribute(attrLengths, attributes, "isnullable", isNullable ? "true" : "", false);

        for (String name : col.listExtraInfoNames()) {
            String lowerName = name.toLowerCase();
            if (lowerName.startsWith("other:")) {
                String value = col.getExtraInfo(name);
                putAttribute(attrLengths, attributes, lowerName, StringUtils3.escapeXml(StringUtils3.escapeXml(value)), true);
            }
        }

        return attributes;
    }

    private static String[] columnSizes(ColumnInfo col) {
        int type = col.getDataType();
        String[] rval = new String[]{"", "", ""};
        switch (type) {
            case -6:
            case -5:
            case 4:
            case 5:
            case 6:
            case 8:
                rval[0] = col.getColumnSize() + "";
                rval[1] = col.getPrecision() + "";
                break;
            case -4:
            case -3:
            case -2:
            case 12:
            case 16:
            case 91:
            case 2004:
                rval[0] = col.getColumnSize() + "";
                break;
            case 2:
            case 3:
                rval[0] = col.getColumnSize() + "";
                rval[1] = col.getPrecision() + "";
                rval[2] = col.getScale() + "";
                break;
            case 92:
            case 93:
                rval[0] = col.getColumnSize() + "";
                rval[2] = col.getScale() + "";
                break;
            default:
                rval[0] = col.getColumnSize() + "";
                rval[1] = col.getPrecision() + "";
                rval[2] = col.getScale() + "";
        }

        return rval;
    }

    private static String readOnlyValue(ColumnInfo col, String tableType) {
        String readOnly = "";
        if (!StringUtils3.equalsIgnoreCase(tableType, "VIEW")) {
            readOnly = col.getIsReadonly() ? "true" : "false";
        }

        return readOnly;
    }

    protected String formatName(boolean simplifyNames, String original, boolean asCatalog, boolean asSchema, boolean asTable) {
        if (StringUtils3.isNullOrEmpty(original)) {
            return original;
        } else {
            String rval;
            if (simplifyNames) {
                rval = StringUtils3.simplifyName(original);
            } else {
                rval = StringUtils3.escapeName(original, false, true);
            }

            return rval;
        }
    }

    private static String escapeBackslashes(String str) {
        if (StringUtils3.isNullOrEmpty(str)) {
            return str;
        } else {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < str.length(); ++i) {
                char ch = str.charAt(i);
                if (ch == '\\') {
                    sb.append('\\');
                }

                sb.append(ch);
            }

            return sb.toString();
        }
    }

    private static String operationBlock(String action, String op) {
        String rval = "";
        if (!StringUtils3.isNullOrEmpty(action) && !StringUtils3.isNullOrEmpty(op)) {
            rval = String.format("\r\n  <api:script method=\"%1$s\">\r\n    <api:call op=\"%2$s\">\r\n      <api:push/>\r\n    </api:call>\r\n  </api:script>\r\n", action, op);
            return rval;
        } else {
            return rval;
        }
    }

    // Pseudo columns are written as inputs, others as attrs; each attribute is padded so the columns line up.
    protected static String formatElement(int padding, Hashtable<String, Integer> attrLengths, ArrayList<String> attrList, Hashtable<String, String> attrs, boolean pseudo) {
        StringBuilder rval = new StringBuilder(pseudo ? "    <input  " : "    <attr   ");

        for (String key : attrList) {
            if (attrs.containsKey(key)) {
                String value = attrs.get(key);
                rval.append(value).append(spaces(attrLengths.get(key) + padding - value.length()));
            } else if (attrLengths.containsKey(key) && attrLengths.get(key) > 0) {
                rval.append(spaces(attrLengths.get(key) + padding));
            }
        }

        rval.append("/>\r\n");
        return rval.toString();
    }

    private static String spaces(int length) {
        String tmp = new String(new char[length]);
        return tmp.replace('\u0000', ' ');
    }

    protected ColumnInfo[] fetchColumns(String catalog, String schema, String table) throws ConnectorException {
        return ConnectionStringParser.getColumns((IDataConnection) this.connection, (String) null, schema, table);
    }

    protected TableInfo fetchTable(String catalog, String schema, String table) throws ConnectorException {
        return ConnectionStringParser.getTable(this.connection, catalog, schema, table, true, false);
    }

    public TableInfo renameTable(TableInfo table, String filepath) {
        if (StringUtils3.isNullOrEmpty(filepath)) {
            return table;
        } else {
            try {
                String newTableName = StringUtils3.getBaseName(filepath);
                return TableInfo.createFrom(table, table.getCatalogName(), table.getSchemaName(), newTableName, table.getTableType(), table.getProperties(), table.getRemark(), table.getIsHidden());
            } catch (Exception e) {
                return table;
            }
        }
    }
}
