package JalraTor;

import java.io.File;
import java.util.Enumeration;

/**
 * The include keyword: reads the script file given as file (relative to the folder of the script
 * that holds the keyword) and runs it in the current context, so that it sees and sets the same
 * items.
 */
public class ScriptElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("include", "rsb:include", "api:include", "arc:include");

    private String name;
    private XmlNode node;
    private FormatterParser file;

    public ScriptElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            if (attribute.getName().equalsIgnoreCase("file")) {
                this.file = new FormatterParser(attribute.getValue(), node);
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
        if (this.file == null) {
            throw new ConfigurationException(getName(), "Attribute 'file' must be specified for " + getName() + ".", node);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void execute(RequestContext context) throws ConnectorException {
        context.setLocation(this.node.location);
        context.enter(this);
        try {
            String path = this.file.evaluate(context);
            String base = this.node.getScriptPath() == null ? null : StringUtils3.getDirectoryName(this.node.getScriptPath());
            if (!new File(path).isAbsolute() && !StringUtils3.isNullOrEmpty(base)) {
                path = new File(base, path).getPath();
            }
            ScriptSession script = new ScriptSession(path);
            script.parse();
            script.run(context);
        } catch (ConnectorException ex) {
            context.onError(this, ex);
            throw ex;
        } finally {
            context.exit(this);
        }
    }

    @Override
    public void compile(SourceBuilder builder) throws ConnectorException {
        builder.unsupported(getName());
    }
}
