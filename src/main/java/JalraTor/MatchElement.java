package JalraTor;

import java.util.Enumeration;
import java.util.regex.Pattern;

/**
 * A match tag: compares an evaluated value with an evaluated pattern and runs its children on
 * success, or its else branch otherwise.
 */
public class MatchElement implements CompilableNode, NamedNode {

    private static final int MODE_EXACT = 0;
    private static final int MODE_GLOB = 1;
    private static final int MODE_REGEX = 2;

    /**
     * Tag names accepted for this element.
     */
    final static OperatorDef MATCH_TYPE_NAMES = new OperatorDef("match", "rsb:match", "api:match", "arc:match");

    private String name = null;
    private int matchType = MODE_EXACT;
    private FormatterParser patternTemplate, valueTemplate;
    private XmlNode node;
    private CompilableNode elseElement;
    private Pattern compiledPattern;

    public MatchElement(XmlNode node) throws ConfigurationException {
        this.node = node; 
        this.name = MATCH_TYPE_NAMES.buildKey(this.node);

        elseElement = null;
        int count = 0;
        String type = "exact";

        // Only pattern, type and value are allowed; any other attribute fails the configuration.
        // Attribute names are case-insensitive, type values are not.
        Enumeration matchAttrs = this.node.attributes.elements();
        while (matchAttrs.hasMoreElements()) {
            XmlAttribute matchAttr = (XmlAttribute) matchAttrs.nextElement();
            String keyVal = matchAttr.getName();
            String valVal = matchAttr.getValue();

            if (keyVal.equalsIgnoreCase("pattern")) {
                patternTemplate = new FormatterParser(valVal, this.node);
            } else if (keyVal.equalsIgnoreCase("type")) {
                type = valVal;
            } else if (keyVal.equalsIgnoreCase("value")) {
                valueTemplate = new FormatterParser(valVal, this.node);
            } else {
                throw new ConfigurationException(this.getName(), "Unknown attribute " + keyVal + ".", this.node);
            }

            count++;
        }

        // Both value and pattern are required; type defaults to exact.
        if (valueTemplate == null || patternTemplate == null) {
            throw new ConfigurationException(this.getName(), "The attribute 'value' & 'pattern' must be specified for a " + this.getName() + ".", this.node);
        }

        if (type.equals("exact")) {
            matchType = MODE_EXACT;
        } else if (type.equals("glob")) {
            matchType = MODE_GLOB;
        } else if (type.equals("regex")) {
            matchType = MODE_REGEX;
        } else {
            throw new ConfigurationException(this.getName(), "The attribute 'type' can only be 'exact', 'glob' or 'regex'.", this.node);
        }
    }

    @Override
    public void execute(RequestContext settings) throws ConnectorException {
        settings.setLocation(node.location);

        // The element stays on the settings stack for the whole run, and the finally block pops it
        // even when a child throws.
        settings.enter(this);
        try {
            if (MatchElement.matches(this, settings)) {
                Enumeration childElements = this.node.getChildren().elements();
                while (childElements.hasMoreElements()) {
                    CompilableNode childCompileable = (CompilableNode) ((XmlNode) childElements.nextElement()).element;
                    if (childCompileable != null) {
                        childCompileable.execute(settings);
                    }
                }
            } else if (elseElement != null) {
                elseElement.execute(settings);
            }
        } catch (ConnectorException ex) {
            // Errors are reported with this element as context, then rethrown.
            settings.onError(this, ex);
            throw ex;
        } finally {
            settings.exit(this);
        }
    }

    public static boolean matches(MatchElement matchElement, RequestContext settings) throws ConnectorException {
        boolean val = false;

        String value = matchElement.valueTemplate.evaluate(settings);
        String pattern = matchElement.patternTemplate.evaluate(settings);

        switch (matchElement.matchType) {
            case MODE_EXACT:
                if (pattern.equals(value)) {
                    val = true;
                }
                break;
            case MODE_GLOB:
                // Glob matching takes the value first and the pattern second.
                if (WildcardMatcher.matchesWildcard(value, pattern)) {
                    val = true;
                }
                break;
            case MODE_REGEX:
                // The compiled regex is cached per element and rebuilt only when the pattern
                // template is formatted, since its text may then differ between calls.
                if (matchElement.compiledPattern == null || matchElement.patternTemplate.isFormatted()) {
                    matchElement.compiledPattern = Pattern.compile(pattern);
                }
                // find accepts a match anywhere in the value, not only over the whole string.
                if (matchElement.compiledPattern.matcher(value).find()) {
                    val = true;
                }
                break;
        }

        return val;
    }

    @Override
    public void addChild(XmlNode add) {
        // An else child is detached from the children so it runs only when the match fails, not as
        // a normal child.
        if (add.element instanceof ElseTag) {
            node.removeChild(add);
            elseElement = (ElseTag) add.element;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Builds an element without a config node; a null pattern or value leaves that template unset,
     * and matches would then fail.
     */
    public MatchElement(String name, String pattern, int matchType, String value) throws ConfigurationException {
        this.name = name;
        if (pattern != null) {
            patternTemplate = new FormatterParser(pattern, null);
        }
        this.matchType = matchType;
        if (value != null) {
            valueTemplate = new FormatterParser(value, null);
        }
    }

    @Override
    public void compile(SourceBuilder ib) throws ConnectorException {
        if (ib instanceof CodeBuilder) {
            generateCode((CodeBuilder) ib);
        } else {
            ib.unsupported(getName());
        }
    }

    /**
     * Emits an if/else block that calls the match at run time with the same name, pattern, mode
     * and value.
     */
    private void generateCode(CodeBuilder ib) throws ConnectorException {
        if (node != null) {
            ib.appendValue(node).newLine();
        }

        ib.append("if (RSBMatchKeyWord.Exec(");
        ib.appendNew("RSBMatchKeyWord", getName(), patternTemplate, matchType, valueTemplate).append(", ");
        ib.appendContext().append(")) {").newLine().indent();

        // Reads node's children without a null check, unlike the comment above, so the node-less
        // constructor cannot generate code.
        Enumeration childElements = node.getChildren().elements();
        while (childElements.hasMoreElements()) {
            CompilableNode childCompileable = (CompilableNode) ((XmlNode) childElements.nextElement()).element;
            if (childCompileable != null) {
                childCompileable.compile(ib);
            }
        }

        if (elseElement != null) {
            ib.outdent().append("} else {").newLine().indent();
            elseElement.compile(ib);
        }

        ib.outdent().append("}").newLine();
    }
}
