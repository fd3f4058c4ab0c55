/*
 * Registers the SQL function XML_ESCAPE with result type VARCHAR. evaluate checks the argument
 * count, returns null for a null value, escapes a string with StringUtils3.escapeXml, and rejects
 * any other type.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.sql.Types;

public class XmlEscapeFunction
  extends BaseFunction
{
  public static final String NAME = "XML_ESCAPE";
  
  public XmlEscapeFunction()
  {
    super("XML_ESCAPE", Types.VARCHAR, 1, 1);
  }
  
  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] argValues)
    throws Exception
  {
    checkArgCount(argValues);
    if (isNullValue(argValues[0])) {
      return null;
    }
    // Non-string values are not converted; e.g. the number 5 raises the error below.
    if ((argValues[0] instanceof String)) {
      return StringUtils3.escapeXml((String)argValues[0]);
    }
    throw ErrorFactory4.create("Function", ErrorFactory4.localize("The parameter is not a valid value."), new Object[0]);
  }
}
