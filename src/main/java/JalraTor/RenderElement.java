package JalraTor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * The render keyword: writes its text, or its value attribute, with the formatters in it
 * evaluated, to the output of the run (the output that set and capture take from their
 * children).
 */
public class RenderElement implements CompilableNode {
    static final OperatorDef KEYWORDS = new OperatorDef("render", "rsb:render", "api:render", "arc:render");

    private String name;
    private XmlNode node;
    private FormatterParser text;

    public RenderElement(XmlNode node) throws ConfigurationException {
        this.node = node;
        this.name = KEYWORDS.buildKey(node);
        Enumeration e = node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            if (attribute.getName().equalsIgnoreCase("value")) {
                this.text = new FormatterParser(attribute.getValue(), node);
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attribute.getName() + ".", node);
            }
        }
        if (node.getChildCount() > 0) {
            throw new ConfigurationException(getName(), getName() + " holds text only, no keywords.", node);
        }
        if (this.text == null) {
            this.text = new FormatterParser(node.text == null ? "" : node.text, node);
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
            String value = this.text.evaluate(context);
            if (context.output != null) {
                context.output.write(value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            throw new ConnectorException("rsb:render", "The output could not be written: " + ex.getMessage(), ex);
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
