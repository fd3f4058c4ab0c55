/*
 * A SetTag whose name comes either from an XML tag node, through DEFAULT_NAMES, or directly from
 * the tagKey argument. Its value is the literal value when one is set, otherwise the element's
 * text, and it compiles only for a CodeBuilder.
 */
package JalraTor;

public class SetcSettings extends SetTag {

   static final OperatorDef DEFAULT_NAMES;
   private String providerName;

   @Override
   public String getName() {
      return providerName;
   }

   public SetcSettings(XmlNode tagNode) throws ConfigurationException {
      super(tagNode);
      providerName = null;
      providerName = DEFAULT_NAMES.buildKey(tagNode);
   }

   public SetcSettings(String tagKey, String elementKey, String textKey, String elementText, String valueKey, String attrKey) throws ConfigurationException {
      super(tagKey, elementKey, textKey, elementText, valueKey, attrKey);
      providerName = null;
      providerName = tagKey;
   }

   @Override
   protected String evaluateValue(RequestContext context) throws ConnectorException  {
      String content = "";
      // A set value wins over element text; when both are null the result is the empty string.
      if (value == null && element != null)
         content = element.getText();
      else
      if (value != null)
         content = value;
      return content;
   }

   @Override
   public void compile(SourceBuilder builder) throws ConnectorException  {
      // Any other builder gets unsupported, called with this tag's name.
      if (builder instanceof CodeBuilder)
         emitSetCode((CodeBuilder)builder, "RSBSetcKeyWord");
      else
         builder.unsupported(getName());
   }

   static  {
      DEFAULT_NAMES = new OperatorDef("setc", "rsb:setc", "api:setc", "arc:setc");
   }
}
