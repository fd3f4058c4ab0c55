package JalraTor;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FlattenXmlFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | flattenxml(xpath[, separator])]' desc='Selects the nodes of the XML attribute value with the XPath and returns their text, separated by the separator (a comma by default).'>"
                + "<ns prefix=String         name=http://www.rssbus.com/formatters/string />"
                + "<input name='xpath' desc='The XPath used to select the nodes.' required='true' />"
                + "<input name='separator' desc='The optional separator of the outputs.' default=',' />"
                + "<output desc='The text of the selected nodes.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        String separator = args.length > 1 && args[1] != null ? args[1] : ",";
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(value)));
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(args[0], document, XPathConstants.NODESET);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(nodes.item(i).getTextContent());
            }
            return sb.toString();
        } catch (Exception e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
