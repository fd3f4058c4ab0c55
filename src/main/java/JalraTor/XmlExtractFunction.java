package JalraTor;

public class XmlExtractFunction extends NamespaceFormatter implements SqlNameMapper {
   /**
    * One parser instance is shared by every XmlExtractFunction object.
    */
   private static final FlattenXmlFormatter parser = new FlattenXmlFormatter();

   @Override
   public String describe() {
      return "<rsb:info title='XML_EXTRACT(xml, xpath [, separator])' desc='Extracts an XML document using the specified XPath to flatten the XML. A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'><ns prefix=SqlString         name=http://formatters.example/formatters/string /><input name='xml' desc='The XML document to extract.' required='true'/><input name='xpath' desc='The XPath used to select the nodes. The nodes selected will be returned in a token-separated list.' required='true'/><input name='separator' desc='The optional token used to separate the items in the flattened response. If this is not specified, the separator will be a comma.' default=','/><output desc='The result of adding the specified parameter value to the attribute value.' xsi:type='string'/></rsb:info>";
   }

   @Override
   public String format3(String[] args) throws ConnectorException {
      if (args.length < 2) {
         // The error is reported under the name FLATTENXML, not XML_EXTRACT.
         throw ErrorFactory4.create("FLATTENXML", "You must set at least two parameters.", new Object[0]);
      } else {
         // For args "<a/>", "/a", ";", rest becomes "/a", ";", so the XPath and the optional
         // separator reach formatSingle in order.
         String[] rest = new String[args.length - 1];

         for(int i = 1; i < args.length; ++i) {
            rest[i - 1] = args[i];
         }

         return parser.formatSingle(args[0], rest);
      }
   }
}
