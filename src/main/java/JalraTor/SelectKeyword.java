/*
 * Evaluates one expression and runs the matching case children of an XML element. The constructor
 * accepts exactly one of a value or attr attribute, and addChild moves a default child out of the
 * element's children. execute resolves the expression, runs each CaseMatcher child that accepts
 * the result, and runs the default only when none did. compile emits the same logic as source text
 * through a CodeBuilder.
 */
package JalraTor;

import java.util.Enumeration;

/**
 * Implements the select keyword, which runs the matching case actions
 * for a value or an attribute.
 */
public class SelectKeyword
    implements CompilableNode, NamedNode {
  /**
   * Element names under which this keyword is recognized; buildKey picks the one used by the
   * element.
   */
  final static OperatorDef selectKeyword = new OperatorDef("select",
      "rsb:select", "api:select", "arc:select", "switch");

  private String name = null;

  private FormatterParser valueExpr;
  private FormatterParser attrExpr;
  private DefaultElement nestedAction;

  private XmlNode element;

  /**
   * Creates a new SELECT keyword.
   *
   * @param elem XmlNode
   * @throws ConfigurationException ConfigurationException
   */
  public SelectKeyword(XmlNode elem) throws ConfigurationException {
    element = elem;
    name = selectKeyword.buildKey(element);
    // Verify attributes
    int attrCount = 0;

    Enumeration enumeration = element.attributes.elements();
    XmlAttribute attr;

    // Attribute names are compared without case, and any attribute other than value or attr ends
    // construction with a ConfigurationException.
    while (enumeration.hasMoreElements()) {
      attrCount++;
      attr = (XmlAttribute) enumeration.nextElement();
      String aname = attr.getName();
      String avalue = attr.getValue();
      if (aname.equalsIgnoreCase("value")) {
        valueExpr = new FormatterParser(avalue, element);
      }
      else if (aname.equalsIgnoreCase("attr")) {
        attrExpr = new FormatterParser(avalue, element);
      }
      else {
        throw new ConfigurationException(getName(),
                                  "Unknown attribute " + aname + ".", element);
      }
    }
    // Check parameters
    if (valueExpr == null && attrExpr == null) {
      // This check and the next one together require exactly one of value and attr.
      throw new ConfigurationException(getName(),
                                "The parameter value OR attr must be specified for " +
                                getName() + ".", element);
    }
    // Check value and attr are not both specified
    if (valueExpr != null && attrExpr != null) {
      throw new ConfigurationException(getName(),
                                "Both value OR attr cannot be specified for " +
                                getName() + ".", element);
    }
  }

  /**
   * Executes the SELECT keyword.
   *
   * @param context RequestContext
   * @throws ConnectorException ConnectorException
   */
  // This is the interpreter code:
  @Override
  public void execute(RequestContext context) throws ConnectorException {
    // Evaluate value, and execute actions.
    boolean matchFound = false;
    context.setLocation(element.location);
    // The exit in the finally block pairs with this enter, so the context is left even when
    // evaluation or a case throws.
    context.enter(this);
    String value;
    try {
      value = resolveValue(this, context);
      // A BreakException from a case or from the default is absorbed here, which ends the select
      // without running the remaining cases or the default.
      try {
        // A null value skips all cases and leaves matchFound false, so the default still runs.
        if (value != null) {
          Enumeration enumeration = element.getChildren().elements();
          while (enumeration.hasMoreElements()) {
            XmlNode cfgElem = (XmlNode) enumeration.nextElement();
            if (cfgElem.element instanceof CaseMatcher) {
              CaseMatcher caseMatcher = (CaseMatcher) cfgElem.element;
              if (!caseMatcher.matches(value, context)) {
                continue;
              }
              // Several cases can run, since the loop continues after a match. A ContinueException
              // ends only the current case, and because matchFound is set in finally, a case that
              // throws still counts as a match.
              try {
                caseMatcher.execute(context);
              }
              catch (ContinueException ex) {
              }
              finally {
                matchFound = true;
              }
            }
          }
        }
        // Now check for a default
        if (!matchFound && nestedAction != null) {
          nestedAction.execute(context);
        }

      }
      catch (BreakException ex) {
      }
    }
    catch (ConnectorException e) {
      // ConnectorException is reported and rethrown; BreakException is absorbed above and never reaches
      // here.
      context.onError(this, e);
      throw e;
    }
    finally {
      context.exit(this);
    }
  }

  public static String resolveValue(SelectKeyword keyword, RequestContext context) throws ConnectorException {
    String value = null;

    // Resolve the value template.
    if (keyword.valueExpr != null) {
      value = keyword.valueExpr.evaluate(context);
    }
    else {
      // The text names an attribute, optionally prefixed by an item code and a dot. For
      // "order.total", attribute total is read from the item found for code order. For "total", x
      // is -1, so substring(0) returns the whole name and it is read from the current item.
      value = keyword.attrExpr.evaluate(context);
      int x = value.indexOf('.');
      if (x != -1) {
        String channelCode = value.substring(0, x);
        String attrName = value.substring(x + 1);
        value = context.findItem(channelCode).getAttribute(attrName);
      }
      else {
        value = context.getCurrentItem().getAttribute(value.substring(x + 1));
      }
    }

    return value;
  }

  /**
   * CompilableNode interface
   *
   * @param parsedElement XmlNode
   */
  @Override
  public void addChild(XmlNode parsedElement) {
    // Detaching the default keeps it out of the case loops in execute and emitSelectCode.
    if (parsedElement.element instanceof DefaultElement) {
      element.removeChild(parsedElement);
      nestedAction = (DefaultElement) parsedElement.element;
    }
  }

  /**
   * Get the name of this action.
   *
   * @return String
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Creates a SELECT keyword
   * Used when generating select
   */
  public SelectKeyword(String name, String value, String attr) throws
      ConfigurationException {
    // This form takes no XmlNode, so element stays null and none of the attribute checks of the
    // other constructor run.
    this.name = name;

    if (value != null) {
      valueExpr = new FormatterParser(value, null);
    }
    if (attr != null) {
      attrExpr = new FormatterParser(attr, null);
    }
  }

  /**
   * Generates the SELECT block
   */
  @Override
  public void compile(SourceBuilder builder) throws ConnectorException {
    if (builder instanceof CodeBuilder) {
      emitSelectCode( (CodeBuilder) builder);
    }
    else {
      // Any builder other than a CodeBuilder reports the keyword as unsupported.
      builder.unsupported(getName());
    }
  }

  private void emitSelectCode(CodeBuilder builder) throws ConnectorException {
    if (element != null) {
      builder.appendValue(element).newLine();
    }

    String foundName = null;
    if (nestedAction != null) {
      // The found flag is declared only when a default exists, and its name is passed to each
      // case's block so the default guard below can test it.
      foundName = builder.newVariable("foundMatch");
      builder.append("boolean {0} = false",
                              new String[] {
                              foundName}).endStatement();
    }

    String variableName = builder.newVariable("matchStr");
    // At run time the generated code obtains the value from RSBSelectKeyWord.Exec, given a newly
    // built keyword with this name and both expressions plus the context, and it wraps every case
    // in a null check, as execute does.
    builder.append("String ").append(variableName).append(" = RSBSelectKeyWord.Exec(");
    builder.appendNew("RSBSelectKeyWord",
                           getName(), valueExpr, attrExpr).append(", ");
    builder.appendContext().append(")").endStatement();

    builder.append("if ({0} != null) ",
                            new String[] {variableName}).append("{").newLine().
        indent();

    // Now children.
    Enumeration enumeration = element.getChildren().elements();
    while (enumeration.hasMoreElements()) {
      XmlNode cfgElem = (XmlNode) enumeration.nextElement();
      if (cfgElem.element instanceof CaseMatcher) {
        CaseMatcher caseMatcher = (CaseMatcher) cfgElem.element;
        caseMatcher.emitCaseBlock(builder, variableName, foundName);
      }
    }

    builder.outdent().append("}").newLine();

    if (nestedAction != null) {
      builder.append("if (!{0}) ",
                              new String[] {foundName}).append("{").newLine().
          indent();

      nestedAction.writeChildren(builder);

      builder.outdent().append("}").newLine();
    }
  }

}
