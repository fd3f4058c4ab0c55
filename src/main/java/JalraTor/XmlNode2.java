package JalraTor;

import java.util.Vector;

/**
* Class XmlNode is used for defining the structure of an XML
* document: a name, a value, attribute name/value pairs, a parent
* and child nodes.
*
* Methods of interest when manipulating XML documents are:
*
*   reset() - blanks all values of this XmlNode.
*
*   getName() - fetches the name of this XmlNode.
*   getValue() - gets the data contained in this XmlNode.
*   getAttrNames() - Vector containing all the attribute pair
*                    names of this XmlNode.
*   getAttrValues() - Vector containing all the attribute pair
*                     values of this XmlNode.
*   getParent() - get the parent XmlNode.
*   getChild(int index) - get a direct descendant of this
*                         XmlNode.
*
*   setName(String name) - changes the name of this XmlNode.
*   setValue(String value) - changes the data of this XmlNode.
*   addAttribute(String name, String value) - add a name-value
*                                             pair to the
*                                             attributes of
*                                             this XmlNode.
*   setParent(XmlNode parent) - set the parent XmlNode.
*   addChild(XmlNode child) - add a new child to this XmlNode.
*/

public class XmlNode2 {
   private String name;
   private String value;
   private Vector attrNames;
   private Vector attrValues;
   private XmlNode2 parent = null;
   private Vector children;
   private boolean escapeValue;
   
   /**
   * Constructor used for defining an XmlNode.  The XmlNode
   * created here would be a node with no value, no attributes, and
   * no children.
   *
   * @param p_name the name to be given to the new node to be created.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public XmlNode2(String p_name) throws ConnectorException {
      this(p_name, null, null, null, true);
   }
   
   /**
   * Constructor used for defining an XmlNode. The XmlNode
   * created here would be a node with a value, but no attributes,
   * and no children.
   *
   * @param p_name the name to be given to the new node to be created.
   * @param p_value the value for the new node.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public XmlNode2(String p_name, String p_value) throws ConnectorException {
      this(p_name, p_value, null, null, true);
   }
   
   /**
   * Constructor used for defining an XmlNode. The XmlNode
   * created here would be a node with no value, an attribute
   * without a value if an attribute name is given, and the
   * given children.
   *
   * @param p_name the name of the element to be created.
   * @param p_attrName name of the attribute to be added.
   * @param p_value the children of the new node; null for none.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public XmlNode2(String p_name, String p_attrName, Vector p_value) throws ConnectorException {
      this(p_name, null, p_attrName, p_value, true);
   }
   
   /**
   * Constructor used for defining an XmlNode. If an attribute name
   * is given, p_value becomes the value of that attribute and the
   * node itself gets an empty value; otherwise p_value is the value
   * of the node.
   *
   * @param p_name the name of the element to be created.
   * @param p_value value of the element, or of the attribute if p_attrName is given.
   * @param p_attrName name of the attribute to be added.
   * @param p_attrValue the children of the new node; null for none.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public XmlNode2(String p_name, String p_value, String p_attrName,
                  Vector p_attrValue) throws ConnectorException {
      this(p_name, p_value, p_attrName, p_attrValue, true);
   }
   
   /**
   * Constructor used for defining an XmlNode. If an attribute name
   * is given, p_value becomes the value of that attribute and the
   * node itself gets an empty value; otherwise p_value is the value
   * of the node.
   *
   * @param p_name the name of the element to be created.
   * @param p_value value of the element, or of the attribute if p_attrName is given.
   * @param p_attrName name of the attribute to be added.
   * @param p_attrValue the children of the new node; null for none.
   * @param p_isXmlEncoded true to XML-encode the value when written; false to write it as is.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public XmlNode2(String p_name, String p_value, String p_attrName,
                  Vector p_attrValue, boolean p_isXmlEncoded) throws ConnectorException {
      //assign a name to this XmlNode
      setName(p_name);
      
      //Set up the attributes for this XmlNode.
      if (attrNames == null) {
         attrNames = new Vector();
         attrValues = new Vector();
      }
      
      // With an attribute name, p_value goes to the attribute and the node value is empty; without
      // one, p_value is the node value.
      if (!StringUtils3.isNullOrEmpty(p_attrName) ) {
         attrNames.add(p_attrName);
         attrValues.add(p_value);
         setValue("");
      }
      else {
         //assign a value to this node
         setValue(p_value);
      }
      
      escapeValue = p_isXmlEncoded;
      
      //Set up the children for this XmlNode.
      if (p_attrValue == null) {
         children = new Vector();
      }
      else {
         children = p_attrValue;
      }
   }
   
   
   /**
   * Method for fetching the name of this XmlNode.
   *
   * @return the name of this XmlNode.
   */
   public String getName() {
      return name;
   }
   
   /**
   * Method for setting the name of this XmlNode.  An exception
   * will be thrown if the name is empty or null since all
   * XmlNode constructions must have a name.
   *
   * @param p_name name to use for this XmlNode.
   *
   * @exception ConnectorException if the XML node is not well formed, i.e.,
   *            the node name is not specified.
   */
   public void setName(String p_name) throws ConnectorException {
      // Null and empty names are both rejected; reset() still sets the name to empty without this
      // check.
      if (StringUtils3.isNullOrEmpty(p_name) ) {
         throw new ConnectorException("XmlNode Error", "You must specify an element name." );
      }
      else {
         name = p_name;
      }
   }
   
   /**
   * Method for fetching the value of this XmlNode.
   *
   * @return the value of this XmlNode.
   */
   public String getValue() {
      return value;
   }
   
   /**
   * Method for fetching the XML-encoded value of this XmlNode.
   *
   * @return the encoded value of this XmlNode.
   */
   public String getEscapedValue() {
      // Null or empty values are returned as they are, without escaping.
      if( StringUtils3.isNullOrEmpty(value))
         return value;
      return StringUtils3.escapeXml(value);
   }
   
   /**
   * Method for setting the value of this XmlNode.
   *
   * @param p_value value to be assigned to this XmlNode.
   */
   public void setValue(String p_value) {
      // Null is stored as an empty string, so getValue never returns null after construction or
      // setValue.
      if(StringUtils3.isNullOrEmpty(p_value))
         value = "";
      else
         value = p_value;
   }
   
   /**
   * Method for setting whether or not this XmlNode's value is XML-encoded.
   *
   * @param p_useXmlEncodedValue True for an XML-encoded value; false for an unencoded
   *                             value.
   */
   public void setEscapeValue(boolean p_useXmlEncodedValue) {
      escapeValue = p_useXmlEncodedValue;
   }
   
   /**
   * Method for fetching the names of the attributes of this
   * XmlNode.
   *
   * @return a Vector containing the names of the attributes
   *         of this XmlNode
   */
   public Vector getAttrNames() {
      return attrNames;
   }
   
   /**
   * Method for fetching the values of the attributes of this
   * XmlNode.
   *
   * @return a Vector containing the values of the attributes
   *         of this XmlNode
   */
   public Vector getAttrValues() {
      return attrValues;
   }
   
   /**
   * Method for setting the parent of this XmlNode.
   *
   * @param p_parent the XmlNode to be set as the parent of
   *        this XmlNode.
   */
   public void setParent(XmlNode2 p_parent) throws ConnectorException {
      parent = p_parent;
   }
   
   /**
   * Method for fetching the parent of this XmlNode.
   *
   * @return XmlNode object that is the parent of this XmlNode.
   */
   public XmlNode2 getParent() {
      return parent;
   }
   
   /**
   * Method for fetching the children of this XmlNode.
   *
   * @return a Vector containing the children of this XmlNode
   */
   public Vector getChildren() {
      return children;
   }
   
   /**
   * Method for fetching the number index-th child of this
   * XmlNode.
   *
   * @param p_childNum the index of the child to be fetched.
   *
   * @return the p_childNum-th child of this XmlNode.
   */
   public XmlNode2 getChild(int p_childNum) {
      return (XmlNode2)children.get(p_childNum);
   }
   
   /**
   * Method for adding a child XmlNode to this XmlNode.
   *
   * @param p_child the child of this XmlNode to be added.
   */
   public void addChild(XmlNode2 p_child) {
      getChildren().add(p_child);
   }
   
   /**
   * Clears all the children in the children attribute.
   */
   public void clearChildren() throws ConnectorException {
      getChildren().clear();
   }
   
   /**
   * Method for adding an attribute to this XmlNode.
   *
   * @param p_name name of the attribute to add.
   * @param p_value value of the attribute to add, correspondent
   *        to p_name.
   */
   public void addAttribute(String p_name, String p_value) {
      if( !StringUtils3.isNullOrEmpty(p_name) ) {
         // Names and values are appended in step; the two Vectors must stay the same length
         // because appendXml reads them by the same index.
         attrNames.add(p_name);
         attrValues.add(p_value);
      }
   }
   
   /**
   * Method for resetting this XmlNode.
   */
   public void reset() {
      // Leaves the node with an empty name, which setName would refuse; appendXml then writes a
      // tag with no name.
      name = "";
      value = "";
      attrNames.clear();
      attrValues.clear();
      parent = null;
      children.clear();
      escapeValue = false;
   }
   
   /**
   * Method for building an XML representation of this XmlNode
   * and its descendants, formatted with line breaks and indents.
   *
   * @param p_indent the indent written before this node.
   * @param p_output the StringBuilder to store the XML generated
   *        by this XmlNode.
   */
   public void appendXml(String p_indent, StringBuilder p_output) {
   	this.appendXml(p_indent, p_output, true);
   }
   
   /**
   * Method for building an XML representation of this XmlNode
   * and its descendants.
   *
   * @param p_indent the indent written before this node.
   * @param p_output the StringBuilder to store the XML generated
   *        by this XmlNode.
   * @param p_format true to format/indent the XML; false not to.
   */
   public void appendXml(String p_indent, StringBuilder p_output, boolean p_format) {
      
   	//if formatting is on, start items on new lines
   	if(p_format && (p_output.length() > 0))
   		p_output.append("\r\n");
   		
      //everybody starts with an open tag followed by a name
      p_output.append(p_indent).append("<");
      
      // nodes with this name are written without a tag name
      if( !getName().equals(XmlConstants.UNNAMED_ELEMENT) )
         p_output.append(getName());
      
      //now we have to add all the attributes
      for( int x = 0; x < getAttrNames().size(); x++ ) {
         
         String attrName = (String)attrNames.get(x);
         String attrValue = (String)attrValues.get(x);
         
         // A null attribute value is written as the text "null"; an empty one is written as empty
         // quotes.
         if( !StringUtils3.isNullOrEmpty(attrValue)) {
            attrValue = StringUtils3.escapeXml(attrValue);
         }
         
         p_output.append(" ").append(attrName).append("=")
            .append("\"").append(attrValue)
            .append("\"");
      }
      
      p_output.append(">");
      
      //a node with children writes its children; otherwise it writes its value
      if( getChildren().size() > 0 ) {
         // We have children
         for( int x = 0; x < getChildren().size(); x++ ) {
         
         	// Without formatting, child indents are dropped, so the output contains no line breaks
         	// or indents.
         	if (!p_format)
         		getChild(x).appendXml("", p_output, p_format);
         	else
            	getChild(x).appendXml(p_indent + "  ", p_output, p_format);
         }
         
         //append preceding indent and prepare to add the ending tag
         if (p_format)
    	 	p_output.append("\r\n");
         
         p_output.append(p_indent).append("</");
         
         if( !getName().equals(XmlConstants.UNNAMED_ELEMENT) )
            p_output.append(getName());
         
         p_output.append(">");
      }
      else {
         // We have DATA
         if(escapeValue)
            p_output.append(getEscapedValue());
         else
            p_output.append(getValue());
         p_output.append("</");
         
         if( !getName().equals(XmlConstants.UNNAMED_ELEMENT) )
            p_output.append(getName());
         
         p_output.append(">");
      }
   }
   
}
