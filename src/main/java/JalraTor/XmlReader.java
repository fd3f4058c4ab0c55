package JalraTor;

import java.io.InputStream;

/**
 * Wraps an XmlDocument and forwards its back end notifications to an optional listener.
 * Protocol errors raised by the document are rethrown as channel exceptions.
 */
public class XmlReader implements XmlDocumentHandler
{
   private XmlDocument document = null;
   private XmlEventListener listener = null;
   /**
    * The line of the element last reported to the listener.
    */
   public int line = 0;
   /**
    * Creates a new XML reader.
    */
   public XmlReader()
   {
      this(null);
   } //XmlReader constructor
   /**
    * Creates a new XML reader.
    *
    * @param listener the handler for back end notifications.
    */
   public XmlReader(XmlEventListener listener)
   {
      this(listener, null);
   } //XmlReader constructor
   /**
    * Creates a new XML reader.
    *
    * @param listener the handler for back end notifications.
    * @param owner the owner handed to the document; this reader when <code>null</code>.
    */
   public XmlReader(XmlEventListener listener, Object owner)
   {
      this.listener = listener;
      try
      {
         // The document receives this reader as its event handler, and as owner when none is given.
         this.document = new XmlDocument(this, owner != null ? owner : this);
         // The initializing flag is held true while defaults are applied and cleared afterwards.
         this.document.initializing = true;
         this.document.setVerbose(false);
         this.document.setBuildDom(true);
         this.document.setReadOnly(true);
         this.document.setValidating(true);
         this.document.setXPath("");
      }
      catch (ProtocolException e)
      {
      }
      // If the XmlDocument constructor itself threw, document is still null here and this line
      // throws NullPointerException.
      this.document.initializing = false;
   } //XmlReader constructor
   /**
    * Sets the listener for back end notifications. The listener's methods are not called if 
    * this property is never set to a non-null value.
    *
    * @param listener the handler for back end notifications.
    */
   public void setListener(XmlEventListener listener)
   {
      this.listener = listener;
   } //setListener method
   /**
    * Returns the column where the parser stands in the text.
    *
    * @return the column, 1-based.
    */
   public int getColumn()
   {
      return document.getColumn();
   } //getColumn method
   /**
    * Returns whether parsing builds the element tree.
    *
    * @return <code>true</code> if the tree is built; <code>false</code> otherwise.
    */
   public boolean isBuildDom()
   {
      return document.isBuildDom();
   } //isBuildDom method
   /**
    * Sets whether parsing builds the element tree.
    *
    * @param buildDom <code>true</code> to build the tree; <code>false</code> otherwise.
    */
   public void setBuildDom(boolean buildDom)
   {
      try
      {
         document.setBuildDom(buildDom);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setBuildDom method
   /**
    * Returns the catalog for this document.
    *
    * @return the catalog name.
    */
   public String getCatalog()
   {
      return document.getCatalog();
   } //getCatalog method
   /**
    * Sets the catalog for this document.
    *
    * @param catalog the catalog name.
    */
   public void setCatalog(String catalog)
   {
      try
      {
         document.setCatalog(catalog);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setCatalog method
   /**
    * Returns the schema for this document.
    *
    * @return the current schema name.
    */
   public String getSchema()
   {
      return document.getSchema();
   } //getSchema method
   /**
    * Sets the schema for this document.
    *
    * @param schema the schema name.
    */
   public void setSchema(String schema)
   {
      try
      {
         document.setSchema(schema);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setSchema method
   /**
    * Returns the read-only state of this document.
    *
    * @return the read-only flag for this document.
    */
   public boolean isReadOnly()
   {
      return document.isReadOnly();
   } //isReadOnly method
   /**
    * Sets the read-only state of this document.
    *
    * @param readOnly <code>true</code> to set the document as read-only.
    */
   public void setReadOnly(boolean readOnly)
   {
      try
      {
         document.setReadOnly(readOnly);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setReadOnly method
   /**
    * Returns the number of dynamic fields.
    *
    * @return the field count.
    */
   public int getFieldCount()
   {
      return document.getNamespaces().size();
   } //getFieldCount method
   /**
    * Returns the name of a dynamic field.
    *
    * @param index the index of the field.
    * @return the name of the field.
    */
   public String getFieldName(int index)
   {
      // Indexes go straight to the attribute vector, so an out-of-range index throws from
      // elementAt rather than ChannelException.
      return ((XmlAttribute2)document.getNamespaces().elementAt(index)).getName();
   } //getFieldName method
   /**
    * Sets the name of a dynamic field.
    *
    * @param index the index of the field.
    * @param name the name of the field.
    */
   public void setFieldName(int index, String name)
   {
      try
      {
         ((XmlAttribute2)document.getNamespaces().elementAt(index)).setName(name);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setFieldName method
   /**
    * Returns the value of a dynamic field.
    *
    * @param index the index of the field.
    * @return the value of the field.
    */
   public String getFieldValue(int index)
   {
      return ((XmlAttribute2)document.getNamespaces().elementAt(index)).getValue();
   } //getFieldValue method
   /**
    * Sets the value of a dynamic field.
    *
    * @param index the index of the field.
    * @param value the value of the field.
    */
   public void setFieldValue(int index, String value)
   {
      try
      {
         ((XmlAttribute2)document.getNamespaces().elementAt(index)).setValue(value);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setFieldValue method
   /**
    * Returns the timeout for executing statements.
    *
    * @return the timeout.
    */
   public int getTimeout()
   {
      return document.getTimeout();
   } //getTimeout method
   /**
    * Returns <code>true</code> if documents are validated against the DTD they name.
    *
    * @return the validation state.
    */
   public boolean isValidating()
   {
      return document.isValidating();
   } //isValidating method
   /**
    * Turns validation against the DTD a document names on or off.
    *
    * @param validating the validation state.
    */
   public void setValidating(boolean validating)
   {
      try
      {
         document.setValidating(validating);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setValidating method
   /**
    * Returns the number of attributes of the current element.
    *
    * @return the attribute count.
    */
   public int getAttributeCount()
   {
      return document.attributes.size();
   } //getAttributeCount method
   /**
    * Returns the name of an attribute.
    *
    * @param index the index of the attribute.
    * @return the attribute name.
    */
   public String getAttributeName(int index)
   {
      // Attribute entries are cast to AtomAttribute; an entry of another type throws
      // ClassCastException.
      return ((AtomAttribute)document.attributes.elementAt(index)).getName();
   } //getAttributeName method
   /**
    * Returns the namespace prefix of an attribute.
    *
    * @param index the index of the attribute.
    * @return the attribute prefix.
    */
   public String getAttributePrefix(int index)
   {
      return ((AtomAttribute)document.attributes.elementAt(index)).getPrefix();
   } //getAttributePrefix method
   /**
    * Returns the namespace URI of an attribute.
    *
    * @param index the index of the attribute.
    * @return the attribute namespace URI.
    */
   public String getAttributeNamespaceUri(int index)
   {
      return ((AtomAttribute)document.attributes.elementAt(index)).getNamespaceUri();
   } //getAttributeNamespaceUri method
   /**
    * Returns the value of an attribute.
    *
    * @param index the index of the attribute.
    * @return the attribute value.
    */
   public String getAttributeValue(int index)
   {
      return ((AtomAttribute)document.attributes.elementAt(index)).getValue();
   } //getAttributeValue method
   /**
    * Returns the number of children of the current element.
    *
    * @return the child count.
    */
   public int getChildCount()
   {
      return document.getChildCount();
   } //getChildCount method
   /**
    * Returns the name of a child element.
    *
    * @param index the position of the child.
    * @return the child name.
    */
   public String getChildName(int index)
   {
      // Child entries are XmlElement objects; the name, prefix, uri and text getters read them by
      // position.
      return ((XmlElement)document.getChildren().elementAt(index)).getName();
   } //getChildName method
   /**
    * Returns the namespace prefix of a child element.
    *
    * @param index the position of the child.
    * @return the child prefix.
    */
   public String getChildPrefix(int index)
   {
      return ((XmlElement)document.getChildren().elementAt(index)).getPrefix();
   } //getChildPrefix method
   /**
    * Returns the namespace URI of a child element.
    *
    * @param index the position of the child.
    * @return the child namespace URI.
    */
   public String getChildUri(int index)
   {
      return ((XmlElement)document.getChildren().elementAt(index)).getUri();
   } //getChildUri method
   /**
    * Returns the text of a child element.
    *
    * @param index the position of the child.
    * @return the child text.
    */
   public String getChildText(int index)
   {
      return ((XmlElement)document.getChildren().elementAt(index)).getText();
   } //getChildText method
   /**
    * Returns the name of the current element.
    *
    * @return the element name.
    */
   public String getElementName()
   {
      return document.getCurrentName();
   } //getElementName method
   /**
    * Returns the namespace URI of the current element.
    *
    * @return the namespace URI.
    */
   public String getNamespaceUri()
   {
      return document.current.getUri();
   } //getNamespaceUri method
   /**
    * Returns the name of the current element's parent, or "" at the root.
    *
    * @return the parent name.
    */
   public String getParentName()
   {
      return document.current.getParent() == null ? "" : document.current.getParent().getName();
   } //getParentName method
   /**
    * Returns the XPath of the current element.
    *
    * @return the path of the current element.
    */
   public String getXPath()
   {
      return document.getXPath();
   } //getXPath method
   /**
    * Returns the namespace prefix of the current element.
    *
    * @return the prefix.
    */
   public String getPrefix()
   {
      return document.current.getPrefix();
   } //getPrefix method
   /**
    * Returns the XML of the current element.
    *
    * @return the element's XML.
    */
   public String getCurrentXml()
   {
      return document.getCurrentXml();
   } //getCurrentXml method
   /**
    * Returns the text of the current element.
    *
    * @return the element text.
    */
   public String getText()
   {
      return document.getText();
   } //getText method
   /**
    * Moves to the element at an XPath.
    *
    * @param xpath the path of the element.
    */
   public void setXPath(String xpath)
   {
      try
      {
         document.setXPath(xpath);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setXPath method
   /**
    * Writes characters directly to the document.
    *
    * @param text the character buffer.
    * @param begin the first argument passed with the buffer.
    * @param end the second argument passed with the buffer.
    */
   public void writeChars(char[] text, int begin, int end)
   {
      try
      {
         document.input(text, begin, end);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //writeChars method
   /**
    * Returns the value of an attribute of the current element.
    *
    * @param name the name of the attribute.
    * @return the attribute value.
    */
   public String getAttribute(String name)
   {
      try
      {
         return document.getAttribute(name);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //getAttribute method
   /**
    * Stores a "Name=Value" setting, or returns the value of a setting "Name".
    *
    * @param setting the setting, or its name.
    * @return the stored value, or "" when a setting is stored.
    */
   public String config(String setting)
   {
      try
      {
         return document.config(setting);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //config method
   /**
    * Resets the document.
    */
   public void reset()
   {
      try
      {
         document.reset();
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //reset method
   /**
    * Tests whether an element exists at an XPath.
    *
    * @param xpath the path of the element.
    * @return true if an element exists at the path.
    */
   public boolean hasXPath(String xpath)
   {
      try
      {
         return document.hasXPath(xpath);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //hasXPath method
   /**
    * Parses an XML document from text.
    *
    * @param xml the document text.
    */
   public void loadString(String xml)
   {
      try
      {
         document.loadString(xml);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //loadString method
   /**
    * Parses an XML document from a file.
    *
    * @param path the path of the file.
    */
   public void loadFile(String path)
   {
      try
      {
         document.loadFile(path);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //loadFile method
   /**
    * Sets the transaction isolation level.
    *
    * @param level the isolation level.
    */
   public void setIsolation(String level)
   {
      try
      {
         new ProfileWriter().writeFile(document, level);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setIsolation method
   /**
    * Loads data from an input stream.
    *
    * @param in the input stream.
    */
   public void loadStream(InputStream in)
   {
      try
      {
         document.loadStream(in);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //loadStream method
   /**
    * Starts or stops asynchronous event processing.
    *
    * @param async <code>true</code> to enable asynchronous processing; <code>false</code> otherwise.
    */
   public void setAsync(boolean async) 
   {
      try
      {
         document.setAsync(async);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setAsync method
   /**
    * Executes a pending request to the backend.
    */
   public void flush() 
   {
      try
      {
         document.flush();
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //flush method
   /**
    * Sets the text of the current element.
    *
    * @param text the element text.
    */
   public void setText(String text)
   {
      try
      {
         document.setText(text);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //setText method
   
   public boolean tryXPath(String xpath)
   {
      try
      {
         return document.tryXPath(xpath);
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //tryXPath method
   
   /**
    * Close a document.
    */
   public void closeSession()
   {
      try
      {
         // Guards against a document that was never created by the constructor.
         if (document != null)
            document.close();
      }
      catch (ProtocolException e)
      {
         throw new ChannelException(e);
      }
   } //closeSession method

   /**
    * Receives the text content of an element.
    *
    * @param message the message text.
    */
   @Override
   public void onText(String message)
   {
      if (listener != null)
         listener.onText(message);
   } //onText method
   
   /**
    * Receives whitespace that the parser may ignore.
    *
    * @param warning the warning text.
    */
   @Override
   public void onIgnorableWhitespace(String warning)
   {
      if (listener != null)
         listener.onIgnorableWhitespace(warning);
   } //onIgnorableWhitespace method
   /**
    * Receives the end tag of an element.
    *
    * @param catalog the name of the catalog.
    * @param schema the name of the schema.
    * @param table the name of the table.
    * @param scroll the flag passed with the event.
    */
   @Override
   public void onEndElement(String catalog, String schema, String table, boolean scroll)
   {
      line = document.getLine();
      if (listener != null)
         listener.onEndElement(catalog, schema, table, scroll);
   } //onEndElement method
   
   /**
    * Receives a processing instruction.
    *
    * @param err the error text.
    */
   @Override
   public void onProcessingInstruction(String err)
   {
      if (listener != null)
         listener.onProcessingInstruction(err);
   } //onProcessingInstruction method
   
   /**
    * Receives a warning (0) or error (1) that the parser recovered from.
    */
   @Override
   public void onParseError(int column, String value)   
   {
      if (listener != null)
         listener.onError(column, value);
   } //onParseError method
   
   /**
    * Receives the attributes of an open tag.
    *
    * @param path the path that identifies the batch.
    * @param fields the field values.
    */
   @Override
   public void onAttributes(String path, String[] fields)
   {
      if (listener != null)
         listener.onAttributes(path, fields);
   } //onAttributes method
   
   /**
    * Receives a comment.
    *
    * @param id an identifier for this statement.
    */
   @Override
   public void onComment(String id)
   {
      if (listener != null)
         listener.onComment(id);
   } //onComment method
   
   /**
    * Receives a CDATA section.
    *
    * @param id an identifier for this statement.
    */
   @Override
   public void onCdata(String id)
   {
      if (listener != null)
         listener.onCdata(id);
   } //onCdata method
   
   /**
    * Receives an entity.
    *
    * @param result the end result.
    */
   @Override
   public void onEntity(String result)
   {
      if (listener != null)
         listener.onEntity(result);
   } //onEntity method
   
   /**
    * Receives a notation from a DTD.
    *
    * @param name the name of the attribute.
    * @param value the value assigned to this attribute.
    */
   @Override
   public void onNotation(String name, String value)
   {
      if (listener != null)
         listener.onNotation(name, value);
   } //onNotation method
   
   /**
    * Receives the start tag of an element.
    *
    * @param data the event data.
    * @param atts the event attributes.
    * @param id an identifier for this event.
    * @param mode the state change.
    */
   @Override
   public void onStartElement(String data, String atts, String id, boolean mode)
   {
      line = document.getLine();
      if (listener != null)
         listener.onStartElement(data, atts, id, mode);
   } //onStartElement method
   
   /**
    * Receives the document type.
    *
    * @param data the data of the event.
    * @param id the identifier of this event.
    */
   @Override
   public void onDocType(String data, String id)
   {
      if (listener != null)
         listener.onDocType(data, id);
   } //onDocType method
   
} //XmlReader class
