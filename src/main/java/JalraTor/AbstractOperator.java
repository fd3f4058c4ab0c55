/*
 * Implements a conditional template keyword that tests either an expression or an item's attribute
 * and, when the test holds, runs the node's children and may signal break or continue; otherwise
 * it runs an attached else node. The static evaluate method does the test. An 'exp' expression is
 * evaluated and parsed, and its boolean result is kept in a shared static cache keyed by the
 * evaluated text. Otherwise an item row and attribute are located through the request context and
 * checked with the operator. compile emits source text for the same logic through a CodeBuilder: a
 * runtime test call, the compiled children, the break or continue throw, and the else branch. The
 * else branch exists only if addChild received an else element before execute or compile runs.
 */
package JalraTor;

import java.util.Enumeration;

public class AbstractOperator implements CompilableNode, NamedNode
{
    /**
     * Shared by every instance: maps an evaluated exp string to its boolean result, so identical
     * expression text is parsed and evaluated once for as long as it stays in the cache.
     */
    private static final LruCache<String, Boolean> cache;
    /**
     * Definition the constructors consult for this keyword's tag name; built in the static block
     * from the if name and its prefixed forms.
     */
    static final OperatorDef IF_TOKEN;
    /**
     * Returned by getName and used as the source name in every configuration error this class
     * raises.
     */
    private String tagName;
    protected FormatterParser attrTest;
    protected String action;
    /**
     * Else branch run when the condition is false; assigned only in addChild, and reset to null by
     * the XML constructor.
     */
    protected CompilableNode elseChild;
    protected FormatterParser itemExpr;
    /**
     * Operator applied in evaluate: null, notnull and hasvalue are handled there, the equality and
     * ordering names in compareValues; defaults to notnull.
     */
    protected String operator;
    protected FormatterParser valueExpr;
    protected FormatterParser expExpr;
    /**
     * XML node this keyword came from; null when built through the no-argument or string
     * constructors.
     */
    protected XmlNode node;
    @Override
    public String getName() {
        return this.tagName;
    }
    
    @Override
    public void addChild(final XmlNode n) {
        // Only an else element is taken. It is detached from the node's children so the child
        // loops in execute and generateCodeBody don't run it as part of the true branch, and it is
        // kept as the else branch instead. A later else replaces an earlier one; any other child
        // stays where it is.
        if (n.element instanceof ElseTag) {
            this.node.removeChild(n);
            this.elseChild = (ElseTag)n.element;
        }
    }
    
    /**
     * Builds a keyword with no node and no tests, taking its tag name from IF_TOKEN with an empty
     * key.
     */
    public AbstractOperator() {
        this.tagName = null;
        this.operator = "notnull";
        this.tagName = AbstractOperator.IF_TOKEN.resolveKey("");
    }
    
    /**
     * Reads each attribute case-insensitively into the matching field; any name other than attr,
     * value, action, item, operator or exp raises ConfigurationException. For example attr=name,
     * value=x, operator=EQUALS sets attrTest, valueExpr and an operator of equals.
     */
    public AbstractOperator(final XmlNode node) throws ConfigurationException {
        this.tagName = null;
        this.operator = "notnull";
        this.node = node;
        this.tagName = AbstractOperator.IF_TOKEN.buildKey(node);
        this.elseChild = null;
        int atti = 0;
        final Enumeration e = this.node.attributes.elements();
        while (e.hasMoreElements()) {
            final XmlAttribute xa = (XmlAttribute)e.nextElement();
            final String attName = xa.getName();
            final String attValue = xa.getValue();
            if (attName.equalsIgnoreCase("attr")) {
                this.attrTest = new FormatterParser(attValue, this.node);
            }
            else if (attName.equalsIgnoreCase("value")) {
                this.valueExpr = new FormatterParser(attValue, this.node);
            }
            else if (attName.equalsIgnoreCase("action")) {
                this.action = attValue;
            }
            else if (attName.equalsIgnoreCase("item")) {
                this.itemExpr = new FormatterParser(attValue, this.node);
            }
            else if (attName.equalsIgnoreCase("operator")) {
                // Lower-cased so the exact string checks in evaluate and compareValues match
                // however the attribute was written.
                this.operator = StringUtils3.toLower(attValue);
            }
            else {
                if (!attName.equalsIgnoreCase("exp")) {
                    throw new ConfigurationException(this.tagName, "Unknown attribute " + attName + ".", this.node);
                }
                this.expExpr = new FormatterParser(attValue, this.node);
            }
            ++atti;
        }
        // An item-only test is rejected here, although evaluate can handle one and the string
        // constructor accepts it.
        if (this.attrTest == null && this.expExpr == null) {
            throw new ConfigurationException(this.tagName, "Attribute 'attr' or 'exp' must be specified for " + this.tagName + ".", this.node);
        }
    }
    
    /**
     * Reads a test keyword's attr, item and action attributes and sets its operator; any other
     * attribute is a configuration error.
     */
    protected void readTestAttributes(String testOperator) throws ConfigurationException {
        Enumeration e = this.node.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute attribute = (XmlAttribute) e.nextElement();
            String attName = attribute.getName();
            if (attName.equalsIgnoreCase("attr")) {
                this.attrTest = new FormatterParser(attribute.getValue(), this.node);
            } else if (attName.equalsIgnoreCase("item")) {
                this.itemExpr = new FormatterParser(attribute.getValue(), this.node);
            } else if (attName.equalsIgnoreCase("action")) {
                this.action = attribute.getValue();
            } else {
                throw new ConfigurationException(getName(), "Unknown attribute " + attName + ".", this.node);
            }
        }
        // The operator is fixed by the caller rather than read from an attribute, and is set only
        // after every attribute has been accepted.
        this.operator = testOperator;
    }

    /**
     * The four equality operators compare strings. lessthan and greaterthan compare as doubles
     * when both sides parse, so '9' lessthan '10' is true. If either side fails to parse they fall
     * back to String.compareTo, so '9' lessthan '10x' is false because '9' sorts after '1'. Any
     * other operator yields false.
     */
    private boolean compareValues(final String value, final String cmp) {
        boolean result = false;
        if (this.operator.equals("equals")) {
            return value.equals(cmp);
        }
        if (this.operator.equals("equalsignorecase")) {
            return value.equalsIgnoreCase(cmp);
        }
        if (this.operator.equals("notequals")) {
            return !value.equals(cmp);
        }
        if (this.operator.equals("notequalsignorecase")) {
            return !value.equalsIgnoreCase(cmp);
        }
        try {
            final double valueDbl = Double.parseDouble(value);
            final double cmpDbl = Double.parseDouble(cmp);
            if (this.operator.equals("lessthan")) {
                if (valueDbl < cmpDbl) {
                    return true;
                }
            }
            else if (this.operator.equals("greaterthan") && valueDbl > cmpDbl) {
                return true;
            }
        }
        catch (Exception ex) {
            // not numeric, compare as strings
            if (this.operator.equals("lessthan")) {
                if (value.compareTo(cmp) < 0) {
                    return true;
                }
            }
            else if (this.operator.equals("greaterthan") && value.compareTo(cmp) > 0) {
                return true;
            }
        }
        return result;
    }
    
    @Override
    public void execute(final RequestContext rc) throws ConnectorException {
        // The location is set before enter, and exit sits in finally so it pairs with enter even
        // when a child throws or a break or continue exception leaves the block.
        rc.setLocation(this.node.location);
        rc.enter(this);
        try {
            if (this.evaluateCondition(rc)) {
                // Each child with a compiled element runs in document order; children whose
                // element is null are skipped.
                for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements(); ) {
                    final XmlNode n = (XmlNode)e.nextElement();
                    final CompilableNode cn = (CompilableNode)n.element;
                    if (cn != null) {
                        cn.execute(rc);
                    }
                }
                // The action is applied only when the condition held and after every child has
                // run. It leaves this keyword as an exception carrying the node.
                if (this.action != null) {
                    if (this.action.equalsIgnoreCase("break")) {
                        throw new BreakException(this.node);
                    }
                    if (this.action.equalsIgnoreCase("continue")) {
                        throw new ContinueException(this.node);
                    }
                }
            }
            else if (this.elseChild != null) {
                this.elseChild.execute(rc);
            }
        }
        catch (ConnectorException chk) {
            // Errors from the condition or the children are reported to the context first, then
            // rethrown unchanged.
            rc.onError(this, chk);
            throw chk;
        }
        finally {
            rc.exit(this);
        }
    }
    
    /**
     * Overridable test; the default delegates to the static evaluate with this keyword.
     */
    protected boolean evaluateCondition(final RequestContext rc) throws ConnectorException {
        return evaluate(this, rc);
    }
    
    /**
     * When exp is set it alone decides the result, and an exp evaluating to null or empty text
     * gives false. Otherwise item and attr locate a row and attribute, and the operator decides as
     * traced below.
     */
    public static boolean evaluate(final AbstractOperator f, final RequestContext rc) throws ConnectorException {
        boolean result = false;
        if (f.expExpr != null) {
            final String expExpr_eval = f.expExpr.evaluate(rc);
            if (!StringUtils3.isNullOrEmpty(expExpr_eval)) {
                // One-element array lets tryGet return the cached value through an out-parameter.
                final Boolean[] cachedValue = { false };
                if (AbstractOperator.cache.tryGet(expExpr_eval, cachedValue)) {
                    result = cachedValue[0];
                }
                else {
                    String expWalkString = null;
                    Expression expr = null;
                    try {
                        // Parse and evaluation failures are both reported as configuration errors
                        // naming the evaluated expression text.
                        expr = Expression.parse(expExpr_eval, 1);
                    }
                    catch (EvaluationException ex) {
                        throw new ConfigurationException(f.getName(), "Cannot parse expression: " + expExpr_eval + ". Error: " + StringUtils3.getErrorMessage(ex), f.node);
                    }
                    if (expr != null) {
                        try {
                            expWalkString = expr.evaluate(null);
                        }
                        catch (EvaluationException ex) {
                            throw new ConfigurationException(f.getName(), "Failed to eval expression: " + expExpr_eval + ". Error: " + StringUtils3.getErrorMessage(ex), f.node);
                        }
                        try {
                            // When toBoolean throws DataFormatException, a non-empty result counts
                            // as true and a null or empty one as false.
                            result = StringUtils3.toBoolean(expWalkString, false);
                        }
                        catch (DataFormatException ex) {
                            result = !StringUtils3.isNullOrEmpty(expWalkString);
                        }
                        // Only successful evaluations are cached. A failure throws before this
                        // line, so the same text is parsed again on the next call.
                        AbstractOperator.cache.put(expExpr_eval, result);
                    }
                }
            }
        }
        else {
            // The row comes from item, from the prefix of a dotted attr, or from the current item
            // when attr has no dot and no item was given.
            RowKey targetRow = null;
            String attr = null;
            if (f.itemExpr != null) {
                targetRow = rc.findItem(f.itemExpr.evaluate(rc));
            }
            if (f.attrTest != null) {
                // "item.attr" selects the attribute of a named item
                final int p = f.attrTest.evaluate(rc).indexOf(46);
                if (p != -1) {
                    // The prefix replaces any row already found through itemExpr; e.g. attr
                    // 'order.total' looks up item 'order' and attribute 'total'.
                    targetRow = rc.findItem(f.attrTest.evaluate(rc).substring(0, p));
                    attr = f.attrTest.evaluate(rc).substring(p + 1);
                }
                else {
                    attr = f.attrTest.evaluate(rc);
                    if (f.itemExpr == null) {
                        targetRow = rc.getCurrentItem();
                    }
                }
            }
            // No row: null is true, hasvalue and notnull are false, and any other operator is an
            // error because there is nothing to compare.
            if (targetRow == null) {
                if (f.operator.equals("null")) {
                    result = true;
                }
                else {
                    if (f.operator.equals("hasvalue")) {
                        result = false;
                    }
                    else {
                        if (!f.operator.equals("notnull")) {
                            // The error names the item if one was given, otherwise the attribute
                            // text.
                            String typeStr = "";
                            if (f.itemExpr != null) {
                                typeStr = "Item " + f.itemExpr.evaluate(rc);
                            }
                            else if (f.attrTest != null) {
                                typeStr = "Attribute " + f.attrTest.evaluate(rc);
                            }
                            throw new ConfigurationException(f.getName(), typeStr + " does not exist, only null and notnull operators can be evaluated.", f.node);
                        }
                        result = false;
                    }
                }
            }
            else if (attr != null) {
                String v = null;
                // Number of values the attribute holds on the row; 0 means it is absent.
                final int atextc = targetRow.getValueCount(attr);
                if (f.valueExpr != null) {
                    v = f.valueExpr.evaluate(rc);
                }
                // A comparison runs whenever the attribute exists and the value evaluated
                // non-null, whatever the operator; for null, notnull and hasvalue, compareValues
                // then returns false.
                if (atextc > 0 && v != null) {
                    result = f.compareValues(targetRow.getValue(attr), v);
                }
                else if (f.operator.equals("null")) {
                    if (atextc == 0) {
                        result = true;
                    }
                }
                else if (f.operator.equals("notnull")) {
                    if (atextc > 0) {
                        result = true;
                    }
                }
                else {
                    // A comparison operator without a usable value is an error. The message
                    // depends on the count: more than one value, none, or exactly one with the
                    // value evaluating to null.
                    if (!f.operator.equals("hasvalue")) {
                        if (atextc > 1) {
                            throw new ConfigurationException(f.getName(), "The attribute '" + attr + "' has more than one value. It cannot be compared with a single value.", f.node);
                        }
                        if (atextc == 0) {
                            throw new ConfigurationException(f.getName(), "The attribute '" + attr + "' does not exist.", f.node);
                        }
                        throw new ConfigurationException(f.getName(), "The value '" + f.valueExpr + "' against which the attribute '" + attr + "' was being compared evaluates to null.", f.node);
                    }
                    // hasvalue needs a non-empty first value, not just presence: an attribute
                    // holding an empty string gives false.
                    final String val = targetRow.getValue(attr);
                    if (val != null && !val.equals("")) {
                        result = true;
                    }
                }
            }
            else if (f.operator.equals("notnull")) {
                result = true;
            }
            else {
                if (!f.operator.equals("null")) {
                    throw new ConfigurationException(f.getName(), "Only null and notnull operators can be evaluated on items, attribute must be specifed for other operators.", f.node);
                }
            }
        }
        return result;
    }
    
    /**
     * Builds the keyword from plain strings with no XML node. Templates are parsed without a node,
     * and null arguments keep the defaults, such as operator notnull. Unlike the XML constructor,
     * nothing is validated and the operator is stored exactly as given, without lower-casing.
     */
    public AbstractOperator(final String tag, final String itemTemplate, final String attributeTemplte, final String operatorValue, final String textValue, final String expValue, final String actionValue) throws ConfigurationException {
        this.tagName = null;
        this.operator = "notnull";
        this.tagName = tag;
        if (itemTemplate != null) {
            this.itemExpr = new FormatterParser(itemTemplate, null);
        }
        if (attributeTemplte != null) {
            this.attrTest = new FormatterParser(attributeTemplte, null);
        }
        if (operatorValue != null) {
            this.operator = operatorValue;
        }
        if (textValue != null) {
            this.valueExpr = new FormatterParser(textValue, null);
        }
        if (expValue != null) {
            this.expExpr = new FormatterParser(expValue, null);
        }
        if (actionValue != null) {
            this.action = actionValue;
        }
    }
    
    @Override
    public void compile(final SourceBuilder s) throws ConnectorException {
        // Only a CodeBuilder target is supported; any other SourceBuilder is told this keyword's
        // name is unsupported.
        if (s instanceof CodeBuilder) {
            this.generateCodeBody((CodeBuilder)s);
        }
        else {
            s.unsupported(this.getName());
        }
    }
    
    /**
     * Emits the header, then each child's code, then the break or continue throw, then the closing
     * brace. An else branch closes the if and opens an else block before that brace. writeHeader
     * indents once and each closing brace outdents once, so the emitted nesting stays balanced.
     */
    private void generateCodeBody(final CodeBuilder builder) throws ConnectorException {
        if (this.node != null) {
            builder.appendValue(this.node).newLine();
        }
        this.writeHeader(builder);
        for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements(); ) {
            final XmlNode n = (XmlNode)e.nextElement();
            final CompilableNode cn = (CompilableNode)n.element;
            if (cn != null) {
                cn.compile(builder);
            }
        }
        if (this.action != null) {
            if (this.action.equalsIgnoreCase("break")) {
                builder.append("throw new RSBBreakException(null)").endStatement();
            }
            if (this.action.equalsIgnoreCase("continue")) {
                builder.append("throw new RSBContinueException(null)").endStatement();
            }
        }
        if (this.elseChild != null) {
            builder.outdent().append("} else {").newLine().indent();
            this.elseChild.compile(builder);
        }
        builder.outdent().append("}").newLine();
    }
    
    /**
     * The generated test constructs a runtime keyword from this keyword's fields, in the same
     * order as the string constructor's parameters, and passes it to Exec together with the
     * context. Subclasses can override this to emit a different test.
     */
    protected void writeHeader(final CodeBuilder builder) throws ConnectorException {
        builder.append("if (RSBIfKeyWord.Exec(");
        builder.appendNew("RSBIfKeyWord", this.getName(), this.itemExpr, this.attrTest, this.operator, this.valueExpr, this.expExpr, this.action).append(", ");
        builder.appendContext().append(")) {").newLine().indent();
    }
    
    static {
        // Runs before any instance exists, so evaluate always finds the cache and the constructors
        // always find IF_TOKEN.
        cache = new LruCache<String, Boolean>();
        IF_TOKEN = new OperatorDef("if", "rsb:if", "api:if", "arc:if");
    }
}
