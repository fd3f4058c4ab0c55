/*
 * Builds a WSDL document as a string for one operation: buildWsdl writes the definitions root and
 * then appends, in order, the schema types, the request and response messages, the port type, a
 * SOAP document/literal binding and the service. The service name names the request element, the
 * response element and the port type, binding and service, so the sections refer to each other
 * through the tns prefix. The schema's shape depends on the operation's input and output column
 * definitions and on the RowKey's wildcard attributes.
 */
package JalraTor;

import java.util.Vector;

public class SoapWsdlBuilder
{
  static final String soapRequestName = "soapReq";
  static final String soapResponseName = "soapResp";
  static final String soapHttpTransport = "http://schemas.xmlsoap.org/soap/http";
  static final String soapBindingNamespace = "http://schemas.xmlsoap.org/wsdl/soap/";
  static final String tnsPrefix = "tns";
  static final String wsdlNamespace = "http://schemas.xmlsoap.org/wsdl/";
  static final String xmlSchemaNamespace = "http://www.w3.org/2001/XMLSchema";
  static final String operationsNamespace = "http://www.vendor.example/ns?VendorOps/v2/anonymous/";

  /**
   * Without a current context, or when the URL cannot be parsed, a fixed default name is returned.
   * Otherwise the file name taken from the URL path is cut at its first dot, so orders.rsb gives
   * orders; a name with no dot, or whose only dot is at position 0, is kept whole.
   */
  static String getServiceName ()
  {
    String s = "VendorCall";
    if (CurrentContext.getContext () == null)
      return s;
    else {
      ConnectionProperties2 connectionProperties = CurrentContext.getContext ().getConnectionProperties ();
      try {
        Uri uri = new Uri (connectionProperties.getUrl ());
        s = StringUtils3.getFileName (uri.getPath ());
        int length = s.indexOf ('.');
        if (length > 0)
          s = s.substring (0, length);
      } catch (Exception e) {
        return "VendorCall";
      }
      return s;
    }
  }

  public String buildWsdl (Operation call, RowKey elem)
  {
    // The request URL feeds only the SOAP address, which gets ?@soap= appended; the definitions
    // and schema target namespace is always the fixed operationsNamespace.
    String schema = getTargetNamespace ();
    String targetns = operationsNamespace;
    String serviceName = getServiceName ();
    String requestName = serviceName;
    String responseName = serviceName + "Response";

    StringBuffer sb = new StringBuffer ();

    sb.append ("<definitions").append (" name='Vendor' ")
        .append ("targetNamespace='").append (targetns).append ("' ")
        .append ("xmlns:" + tnsPrefix + "='").append (targetns).append ("' ")
        .append ("xmlns:soap='")
        .append (soapBindingNamespace).append ("' ")
        .append ("xmlns='").append (
          wsdlNamespace).append ("'>\r\n");

    // types
    sb.append ("<types>\r\n");
    writeSchema (sb, requestName, responseName, call.inputs, call.outputs, elem);
    sb.append ("</types>\r\n");

    // messages
    writeMessage (sb, soapRequestName, tnsPrefix + ":" + requestName);
    // Both messages hold a single part named parameters that points at the tns-qualified request
    // or response element written in the schema.
    writeMessage (sb, soapResponseName, tnsPrefix + ":" + responseName);

    // port types
    writePortType (sb, serviceName, soapRequestName, soapResponseName);

    // binding
    writeBinding (sb, serviceName);

    // service
    writeService(sb, serviceName, call.description, schema  + "?@soap=");

    sb.append ("</definitions>");

    return sb.toString ();
  }

  private String getTargetNamespace () {
    return StringUtils3.getRequestUrl();
  }

  private boolean hasMultipleWildcards (RowKey elem)
  {
    // True when RowKey reports more than one attribute name for "*"; writeSchema then drops
    // columns and parameters whose attribute index is 0 or below.
    return elem.getAttributeNames ("*").size () > 1;
  }

  private void writeBinding (StringBuffer sb, String serviceName)
  {
    // The soapAction is the operations namespace, then # and the service name; input and output
    // both use literal bodies.
    sb.append ("<binding name='").append (serviceName).append ("Binding' ")
        .append ("type='").append (tnsPrefix).append (':').append (serviceName)
        .append ("PortType'>\r\n")
        .append ("<soap:binding transport='").append (soapHttpTransport)
        .append ("'/>\r\n")
        .append ("<operation name='").append (serviceName).append ("'>\r\n")
        .append ("<soap:operation style='document' soapAction='")
        .append (operationsNamespace).append ('#')
        .append (serviceName).append ("'/>\r\n")
        .append ("<input>").append ("<soap:body use='literal'/>").append (
          "</input>\r\n")
        .append ("<output>").append ("<soap:body use='literal'/>").append (
          "</output>\r\n")
        .append ("</operation>\r\n")
        .append ("</binding>\r\n");

  }

  private void writeMessage (StringBuffer sb, String name, String targetType)
  {
    sb.append ("<message name='").append (name).append ("'>\r\n")
        .append ("<part name='parameters' element='")
        .append (targetType).append ("'/>\r\n")
        .append ("</message>\r\n");
  }

  private void writePortType (StringBuffer sb, String serviceName,
      String inMessage, String outMessage)
  {
    sb.append ("<portType name='").append (serviceName).append ("PortType'>\r\n")
        .append ("<operation name='").append (serviceName).append ("'>\r\n")
        .append ("<input message='").append (tnsPrefix).append (':').append (
          inMessage).append ("'/>\r\n")
        .append ("<output message='").append (tnsPrefix).append (':').append (
          outMessage).append ("'/>\r\n")
        .append ("</operation>\r\n")
        .append ("</portType>\r\n");
  }

  private void writeSchema (StringBuffer sb, String requestName,
                            String responseName,
      Vector inParams, Vector outColumns, RowKey elem) {

    boolean hasAllFields = hasMultipleWildcards (elem);

    String schema = SoapWsdlBuilder.operationsNamespace;

    sb.append ("<schema targetNamespace='").append (schema).append ("' ")
        .append ("xmlns='").append (
          SoapWsdlBuilder.xmlSchemaNamespace).append ("' ")
        .append (
          "elementFormDefault='qualified'>\r\n");

    // If any output column is named *, the response items use the generic VendorAttr and
    // VendorItem types, a Name with repeated Value elements, instead of one element per column.
    boolean uses = false;
    for (int i = 0; i < outColumns.size (); i++) {
      ColumnDefinition def =(ColumnDefinition) outColumns.get (i);
      if (def.name.equals ("*"))
        uses = true;
    }
    if (uses) {
      // attribute type
      sb.append ("<complexType name='VendorAttr'>\r\n")
          .append ("<sequence>\r\n")
          .append ("<element name='Name' type='string' />\r\n")
          .append (
            "<element name='Value' type='string' minOccurs='0' maxOccurs='unbounded' />\r\n")
          .append ("</sequence>\r\n").append ("</complexType>\r\n");

      // item type
      sb.append ("<complexType name='VendorItem'>\r\n").append ("<sequence>\r\n")
          .append (
            "<element name='Attr' type='tns:VendorAttr' minOccurs='0' maxOccurs='unbounded' />\r\n")
          .append ("</sequence>\r\n").append ("</complexType>\r\n");

    } else {
      // [Response]Item
      sb.append ("<complexType name='" + responseName + "Item'>\r\n").append ("<sequence>\r\n");

      for (int i = 0; i < outColumns.size (); i++) {
        ColumnDefinition col = (ColumnDefinition)outColumns.get (i);
        String name = col.name;
        // index starts at 0 and stays 0 when the lookup throws, so with hasAllFields such a column
        // is skipped.
        int index = 0;
        try {
          index = elem.indexOfAttribute (name);
        } catch (Exception e) {
        }
        if (hasAllFields && index <= 0)
          continue;
        String max = "1";
        // A # after the first character marks a repeating column: the last character is dropped
        // and maxOccurs becomes unbounded, so Tags# becomes Tags with unbounded occurrences. Only
        // the final character is removed, wherever the # sits.
        if (name.indexOf ('#') > 0) {
          name = name.substring (0, name.length () - 1);
          max = "unbounded";
        }

        sb.append ("<element name='"
            + name
            + "' type='"
            + getXmlType (col)
            + "' minOccurs='0' maxOccurs='" + max + "' />\r\n");
      }

      sb.append ("</sequence>\r\n").append ("</complexType>\r\n");
    }

    // element
    sb.append ("<element name='").append (requestName).append ("'>\r\n")
        .append ("<complexType><sequence>\r\n");
    // Input parameters follow the same skip and # rules as output columns, but become child
    // elements of the request wrapper element.
    for (int i = 0; i < inParams.size (); i++) {
      ColumnDefinition def =(ColumnDefinition) inParams.get (i);
      String name = def.name;
      int index = 0;
      try {
        index = elem.indexOfAttribute (name);
      } catch (Exception e) {
      }
      if (hasAllFields && index <= 0)
        continue;
      String max = "1";

      if (name.indexOf ('#') > 0) {
        name = name.substring (0, name.length () - 1);
        max = "unbounded";
      }
      sb.append ("<element name='"
          + name
          + "' type='"
          + getXmlType (def)
          + "' minOccurs='0' maxOccurs='" + max + "' />\r\n");
    }
    sb.append ("</sequence></complexType>\r\n").append ("</element>\r\n");

    // output
    sb.append ("<complexType name='").append (responseName).append ("'><sequence>\r\n");
    // The response type wraps zero or more Item elements, typed generically or per response to
    // match the choice made above.
    if (uses)
      sb.append ("<element name='Item' type='tns:VendorItem' minOccurs='0' maxOccurs='unbounded'/>");
    else
      sb.append ("<element name='Item' type='tns:" + responseName + "Item' minOccurs='0' maxOccurs='unbounded'/>");

    sb.append ("</sequence></complexType>\r\n")
        .append ("<element name='").append (responseName).append (
          "' type='tns:").append (responseName).append ("' />\r\n");

    sb.append ("</schema>\r\n");
  }

  private void writeService (StringBuffer sb, String serviceName, String doc,
      String baseUriSoap)
  {

    // The port names the binding as serviceName plus Binding, matching writeBinding, and the
    // address is the value buildWsdl passes in.
    sb.append ("<service name='").append (serviceName).append ("Service'>\r\n")
        .append ("<documentation>").append (doc).append ("</documentation>\r\n")
        .append ("<port name='").append (serviceName).append (
          "Port' binding='").append (
            SoapWsdlBuilder.tnsPrefix).append (
              ':').append (
                serviceName).append ("Binding'>\r\n").append (
                  "<soap:address location='").append (baseUriSoap).append (
                    "'/>\r\n").append ("</port>\r\n").append ("</service>\r\n");

  }

  private String getXmlType (ColumnDefinition def)
  {
    // Columns without a data type default to the XML Schema string type; any other value is
    // written exactly as given.
    if (StringUtils3.isNullOrEmpty (def.dataType)) {
      return "string";
    }

    return def.dataType;
  }

}
