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

    static {
        KINDS.add("script");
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
     * describes; null when there is none.
     */
    public Operation getOperation() {
        for (XmlNode scope = this.node; scope != null; scope = scope.getParent()) {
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
        return StringUtils3.join(",", found);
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
