package JalraTor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What an info block says about an operation or formatter: its title (name and usage), its
 * description and properties, the other:* attributes, the namespaces it groups under, and its
 * inputs, outputs and columns. The block is kept as written, for example
 * "&lt;rsb:info title='x' desc='y'&gt;&lt;input name='a' required='true'/&gt;&lt;/rsb:info&gt;";
 * attribute values may be quoted with ' or " or not at all.
 */
public class Operation {
    public String name = "";
    public String usage = "";
    public String description = "";
    public String properties = "";
    public Hashtable attributes = new Hashtable();
    public Vector groups = new Vector();
    public Vector<ColumnDefinition> inputs = new Vector<ColumnDefinition>();
    public Vector<ColumnDefinition> outputs = new Vector<ColumnDefinition>();
    public Vector<ColumnDefinition> columns = new Vector<ColumnDefinition>();
    public String source;
    /** The name of the operation: the file name of its script, without the extension. */
    public String opName;
    /** The HTTP methods that the scopes of the script answer, comma-separated; empty for none. */
    public String methods;

    private String xml = "";

    /**
     * The keyword that holds the info block, if any, and the script or class it describes.
     */
    public Operation(String keyword, String source) {
        this.source = source;
        if (source != null) {
            String file = StringUtils3.getFileName(source);
            this.opName = file.lastIndexOf('.') > 0 ? file.substring(0, file.lastIndexOf('.')) : file;
        }
    }

    /**
     * Joins the opening tag, the body (which may be null) and the closing tag into the info block
     * and reads it.
     */
    public void setParts(String openTag, String body, String closeStart, String keyword, String closeEnd) {
        parseInfo(openTag + (body == null ? "" : body) + closeStart + keyword + closeEnd);
    }

    public String toXml() {
        return xml;
    }

    public void parseInfo(String info) {
        this.xml = info == null ? "" : info;
        int pos = 0;
        while ((pos = this.xml.indexOf('<', pos)) != -1) {
            int end = pos + 1;
            while (end < this.xml.length() && !Character.isWhitespace(this.xml.charAt(end))
                    && this.xml.charAt(end) != '>' && this.xml.charAt(end) != '/') {
                end++;
            }
            String tag = this.xml.substring(pos + 1, end);
            Hashtable values = new Hashtable();
            pos = readAttributes(end, values);
            readElement(tag.substring(tag.indexOf(':') + 1).toLowerCase(), values);
        }
    }

    private void readElement(String tag, Hashtable values) {
        if (tag.equals("info")) {
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String) values.get(key);
                if (key.equals("title")) {
                    this.name = value;
                    this.usage = value;
                } else if (key.startsWith("desc")) {
                    this.description = value;
                } else if (key.startsWith("prop")) {
                    this.properties = value;
                } else if (key.startsWith("other:")) {
                    this.attributes.put(key.substring("other:".length()), value);
                }
            }
        } else if (tag.equals("ns")) {
            if (values.get("prefix") != null) {
                this.groups.add(values.get("prefix"));
            }
        } else if (tag.equals("input") || tag.equals("output") || tag.equals("attr")) {
            ColumnDefinition column = new ColumnDefinition();
            column.name = (String) values.get("name");
            column.alias = (String) values.get("alias");
            column.desc = (String) values.get("desc");
            column.dataType = values.get("xs:type") != null ? (String) values.get("xs:type") : (String) values.get("type");
            String required = values.get("required") != null ? (String) values.get("required") : (String) values.get("req");
            column.required = "true".equalsIgnoreCase(required);
            column.attributes = values;
            if (tag.equals("input")) {
                this.inputs.add(column);
            } else if (tag.equals("output")) {
                this.outputs.add(column);
            } else {
                this.columns.add(column);
            }
        }
    }

    /**
     * Reads name=value pairs, names lowercased, up to the end of the tag; gives the position after
     * it.
     */
    private int readAttributes(int pos, Hashtable values) {
        int length = this.xml.length();
        while (pos < length) {
            char c = this.xml.charAt(pos);
            if (c == '>') {
                return pos + 1;
            }
            if (Character.isWhitespace(c) || c == '/') {
                pos++;
                continue;
            }
            int eq = pos;
            while (eq < length && this.xml.charAt(eq) != '=' && this.xml.charAt(eq) != '>'
                    && !Character.isWhitespace(this.xml.charAt(eq))) {
                eq++;
            }
            String key = this.xml.substring(pos, eq).toLowerCase();
            if (eq >= length || this.xml.charAt(eq) != '=') {
                pos = eq;
                continue;
            }
            int start = eq + 1;
            int stop;
            if (start < length && (this.xml.charAt(start) == '\'' || this.xml.charAt(start) == '"')) {
                stop = this.xml.indexOf(this.xml.charAt(start), start + 1);
                if (stop == -1) {
                    stop = length;
                }
                values.put(key, StringUtils3.unescapeXml(this.xml.substring(start + 1, stop)));
                pos = stop + 1;
            } else {
                stop = start;
                while (stop < length && !Character.isWhitespace(this.xml.charAt(stop)) && this.xml.charAt(stop) != '>'
                        && !this.xml.startsWith("/>", stop)) {
                    stop++;
                }
                values.put(key, this.xml.substring(start, stop));
                pos = stop;
            }
        }
        return pos;
    }
}
