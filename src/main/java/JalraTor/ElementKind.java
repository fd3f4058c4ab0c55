package JalraTor;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The script element: the root of every script, and the scopes inside it. A scope with a method
 * attribute (a comma-separated list such as "GET,POST") runs only for a request whose
 * "@x-http-method" input is one of them. While it runs the element is on top of the run's
 * element stack, so that keywords inside it find its operation.
 */
public class ElementKind implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("script", "rsb:script", "api:script", "arc:script");
    /** The names of the elements that are scripts. */
    static final Set<String> KINDS = new HashSet<String>();

    /** The info:* names of the column attributes that are written under another name. */
    private static final java.util.Hashtable<String, String> INFO_NAMES = new java.util.Hashtable<String, String>();

    static {
        KINDS.add("script");
        INFO_NAMES.put("xs:type", "datatype");
        INFO_NAMES.put("type", "datatype");
        INFO_NAMES.put("key", "iskey");
        INFO_NAMES.put("readonly", "isreadonly");
        INFO_NAMES.put("nullable", "isnullable");
        INFO_NAMES.put("desc", "description");
        INFO_NAMES.put("req", "required");
    }

    private String name;
    private XmlNode node;
    private String[] methods;
    private String directory;
    private String path;

    public ElementKind(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration attributes = node.attributes.elements();
        while (attributes.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) attributes.nextElement();
            if (attribute.getName().equalsIgnoreCase("method")) {
                this.methods = StringUtils3.split(attribute.getValue(), true, ",", true);
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * The operation that the info element of this script, or of the script that holds this scope,
     * describes; null when there is none. The element that holds a whole script also finds the
     * info element of the script element written at its top.
     */
    public Operation getOperation() {
        for (XmlNode scope = this.node; scope != null; scope = scope.getParent()) {
            Operation operation = infoOf(scope);
            if (operation != null) {
                return operation;
            }
        }
        for (int i = 0; i < this.node.getChildCount(); i++) {
            Object element = this.node.getChild(i).element;
            if (element instanceof ElementKind && ((ElementKind) element).methods == null) {
                Operation operation = infoOf(this.node.getChild(i));
                if (operation != null) {
                    return operation;
                }
            }
        }
        return null;
    }

    private static Operation infoOf(XmlNode scope) {
        for (int i = 0; i < scope.getChildCount(); i++) {
            Object element = scope.getChild(i).element;
            if (element instanceof InfoElement) {
                Operation operation = ((InfoElement) element).getContent();
                if (operation != null && operation.methods == null) {
                    operation.methods = scopeMethods(scope);
                }
                return operation;
            }
        }
        return null;
    }

    /**
     * The methods of the script's scopes, each once, in the order they first appear.
     */
    private static String scopeMethods(XmlNode script) {
        Vector<String> found = new Vector<String>();
        for (int i = 0; i < script.getChildCount(); i++) {
            Object element = script.getChild(i).element;
            String[] methods = element instanceof ElementKind ? ((ElementKind) element).methods : null;
            for (int m = 0; methods != null && m < methods.length; m++) {
                String method = methods[m].trim().toUpperCase();
                if (method.length() > 0 && !found.contains(method)) {
                    found.add(method);
                }
            }
        }
        return StringUtils3.join(", ", found);
    }

    /**
     * The path of the script file, as set or as the script was loaded from.
     */
    public String getPath() {
        if (this.path != null) {
            return this.path;
        }
        XmlNode root = this.node;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root.location;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The folder that the script's relative paths are given from while it runs.
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    @Override
    public void execute(RequestContext context) throws ConnectorException {
        if (this.node.getParent() == null && context.getInputNode().getAttribute("@info") != null) {
            Operation operation = getOperation();
            if (operation != null) {
                writeInfo(context, operation);
            }
            return;
        }
        if (this.methods != null && !isRequested(context.getInputNode().getAttribute("@x-http-method"))) {
            return;
        }
        context.setLocation(this.node.location);
        context.enter(this);
        String rootPath = context.runtime.rootPath;
        if (this.directory != null) {
            context.runtime.rootPath = this.directory;
        }
        context.runtime.elements.push(this);
        try {
            Enumeration children = this.node.getChildren().elements();
            while (children.hasMoreElements()) {
                CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
                if (child != null) {
                    child.execute(context);
                }
            }
        } catch (ConnectorException ex) {
            context.onError(this, ex);
            throw ex;
        } finally {
            context.runtime.elements.pop();
            context.runtime.rootPath = rootPath;
            context.exit(this);
        }
    }

    /**
     * Answers an "@info" request instead of running the script: a summary row (its name, title,
     * description and other:* attributes), then a row for each column (type data), input and
     * output that its info element declares.
     */
    private static void writeInfo(RequestContext context, Operation operation) throws ConnectorException {
        RowKey summary = new RowKey();
        summary.setAttribute("info:type", "summary");
        summary.setAttribute("info:name", operation.opName);
        summary.setAttribute("info:title", operation.name);
        summary.setAttribute("info:description", operation.description);
        for (Enumeration keys = operation.attributes.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            summary.setAttribute("other:" + key, (String) operation.attributes.get(key));
        }
        context.pushItem(summary);
        writeColumns(context, "data", operation.columns);
        writeColumns(context, "input", operation.inputs);
        writeColumns(context, "output", operation.outputs);
    }

    /**
     * A column's attributes become info:* values (xs:type as datatype, key, readonly and nullable
     * as iskey, isreadonly and isnullable, desc as description, req as required, the comma-separated
     * values as several info:value); other:* attributes keep their names.
     */
    private static void writeColumns(RequestContext context, String type, Vector<ColumnDefinition> columns)
            throws ConnectorException {
        for (ColumnDefinition column : columns) {
            RowKey row = new RowKey();
            for (Enumeration keys = column.attributes.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                String value = (String) column.attributes.get(key);
                if (key.startsWith("other:")) {
                    row.setAttribute(key, value);
                } else if (key.equals("values")) {
                    row.setAttributeValues("info:value", new Vector(java.util.Arrays.asList(StringUtils3.split(value, true, ",", true))));
                } else {
                    row.setAttribute("info:" + (INFO_NAMES.containsKey(key) ? INFO_NAMES.get(key) : key), value);
                }
            }
            row.setAttribute("info:type", type);
            context.pushItem(row);
        }
    }

    private boolean isRequested(String method) {
        if (method == null) {
            return false;
        }
        for (int i = 0; i < this.methods.length; i++) {
            if (this.methods[i].trim().equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        if (!(builder instanceof CodeBuilder)) {
            builder.unsupported(getName());
            return;
        }
        builder.comment(getName()).newLine();
        Enumeration children = this.node.getChildren().elements();
        while (children.hasMoreElements()) {
            CompilableNode child = (CompilableNode) ((XmlNode) children.nextElement()).element;
            if (child != null) {
                child.compile(builder);
            }
        }
    }
}
