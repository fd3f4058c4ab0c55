/*
 * Configures a not-equals operator from an XML node. The constructor reads each attribute of the
 * node into a parsed expression or an option, picks a case-sensitive or case-insensitive operator
 * name, and rejects nodes that lack the required parts.
 */
package JalraTor;

import java.util.Enumeration;

class NotEqualsOperator
    extends AbstractOperator {
  public NotEqualsOperator(XmlNode node) throws ConfigurationException {
    super();
    this.node = node;
    operatorName = NOT_EQUALS.buildKey(node);
    elseChild = null;

    int index = 0;
    String caseOption = null;
    Enumeration keys = this.node.attributes.elements();
    while (keys.hasMoreElements()) {
      XmlAttribute att = (XmlAttribute) keys.nextElement();
      String name = att.getName();
      String value = att.getValue();

      // Attribute names match regardless of case. Any name other than attr, value, item, action or
      // case stops configuration with an error that names the node.
      if (name.equalsIgnoreCase("attr")) {
        attrTest = new FormatterParser(value, this.node);
      }
      else if (name.equalsIgnoreCase("value")) {
        valueExpr = new FormatterParser(value, this.node);
      }
      else if (name.equalsIgnoreCase("item")) {
        itemExpr = new FormatterParser(value, this.node);
      }
      else if (name.equalsIgnoreCase("action")) {
        action = value;
      }
      else if (name.equalsIgnoreCase("case")) {
        caseOption = value;
      }
      else {
        throw new ConfigurationException(operatorName, "Unknown attribute " + name + ".", this.node);
      }

      ++index;
    }

    //Check the case-sensitivity of the notequal. Default is case-sensitive.
    operator = "notequals";
    // Only the values ignore and insensitive, in any case, select the case-insensitive operator.
    // An absent or any other value keeps notequals.
    if (caseOption != null &&
        (caseOption.equalsIgnoreCase("ignore") ||
         caseOption.equalsIgnoreCase("insensitive")
    )) {
      operator = "notequalsignorecase";
    }

    // item and action are optional, but attr and value must both be present.
    if (attrTest == null || valueExpr == null) {
      throw new ConfigurationException(operatorName, "Attribute 'attr' and 'value' must be specified for " + operatorName + ".", this.node);
    }
  }

  @Override
  public String getName() {
    return operatorName;
  }

  private String operatorName = null;

  static final OperatorDef NOT_EQUALS = new OperatorDef("notequals", "rsb:notequals", "api:notequals", "arc:notequals", "notequal");
}
