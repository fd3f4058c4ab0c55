/*
 * Streams XML through an event-driven reader and turns name/value pairs inside repeating row
 * elements into rows. The reader calls onStartElement, onText and onEndElement. These keep the
 * current path in pathTracker, open a group in rowBuffer at each row repeat element, and pass
 * every element and attribute value to recordValue. recordValue pairs the value at the column name
 * path with the one at the column value path. When a row element closes, flushRows hands each
 * pending row to the context or to the row listener. Callbacks cannot throw, so they store the
 * first error in lastError and checkState rethrows it. initParser must run before content arrives,
 * and it needs all three paths set.
 */
package JalraTor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Generic class for parsing an XML stream using the callback model.
 */
public class XmlStreamTable extends BaseHandler implements ContentSink, XmlEventListener
{

  protected Vector<String> pathStack = new Vector<String>();
  protected String rowRepeatElement = null;
  protected String columnNamePath = null;
  protected String columnValuePath = null;
  /**
   * Maps a normalized element or attribute path to a fixed column name. A value at such a path
   * goes straight into the row under that name, skipping name/value pairing, even outside a row.
   */
  protected Hashtable fixedValues = null;
  /**
   * Maps a column name read from the document to the name used in the row. A rename takes
   * precedence over columnPrefix.
   */
  protected Hashtable columnRenames = null;
  private String columnPrefix = null;
  private boolean preserveWhitespace = true;

  protected boolean processEnabled = true;
  protected Hashtable defaults = new Hashtable();
  protected ColumnFlattener rowBuffer = new ColumnFlattener();
  protected StringBuffer textBuffer = new StringBuffer();
  protected boolean isNullElement = false;
  private ContextStack nameStack = new ContextStack();

  protected PathIndex pathHashTable;
  protected PathBuilder pathTracker;
  protected StringBuilder pathBuilder;

  protected String localName = null;
  protected boolean hasFixedValues = false;
  protected boolean hasRenames = false;
  /**
   * Each of these flags is true when its path contains pathWildcard, which switches that path from
   * equality to pattern matching.
   */
  private boolean rowRepeatNamespaced = false;
  private boolean columnNamespaced = false;
  private boolean columnValueNamespaced = false;
  /**
   * Caches concrete paths already found to match the wildcard row element. Paths that don't match
   * are not cached.
   */
  protected Hashtable resolvedPaths = new Hashtable();

  /**
   * A column name waiting for its value. pendingPath is the path that prefixes its key in the row.
   */
  private String pendingColumnName = null;
  private String pendingColumnValue = null;
  private String pendingPath = null;
  /**
   * -1 outside a column value element, 0 at the element matching the column value path, and
   * counting nested levels below it.
   */
  private int rowDepth = -1;
  protected String matchedPath = null;

  protected OperationContext context;
  protected XmlReader xmlReader;
  protected RowListener rowListener;

  /**
   * The first error a callback met; the next checkState throws it.
   */
  protected Exception lastError = null;
  protected String pathWildcard = "*";
  protected String charset = "utf-8";

  /**
   * Creates a table using the specified query context.
   */
  public XmlStreamTable(OperationContext session) throws ConnectorException
  {
    if (session == null)
      throw new ConnectorException("XmlStreamTable", "The context must be specified for XmlStreamTable to create items.");
    this.context = session;

    // XPathHashingAlgorithm from the context selects the path hashing scheme, defaulting to 2.
    int hashAlgorithm = StringUtils3.parseIntOr(this.context.getStringValue("XPathHashingAlgorithm"), 2);
    pathHashTable = new PathIndex(hashAlgorithm, 1);
    pathTracker = new PathBuilder(pathHashTable);
    pathBuilder = pathTracker.getBuffer();
  }

  /**
   * Parses a complete XML document.
   */
  public void parseDocument(String document) throws ConnectorException
  {
    // initParser runs first, so each full document gets a fresh reader and a reset row buffer.
    initParser();
    parseString(document);
    finishParsing();
  }

  /**
   * Initializes the parser for streaming.
   */
  public void initParser() throws ConnectorException
  {
    xmlReader = new XmlReader(this);
    xmlReader.setBuildDom(false);
    // The reader streams without a DOM or cached content, using the configured charset and the
    // preserveWhitespace setting.
    xmlReader.config("CacheContent=False");
    xmlReader.config("Charset=" + charset);
    xmlReader.config("StringProcessingOptions=1");
    xmlReader.config("DisableEvalEntityEvent=True");
    xmlReader.config("PreserveWhitespace=" + preserveWhitespace);

    if (StringUtils3.isBlank(rowRepeatElement))
      throw new ConnectorException("XmlStreamTable", "A row repeat element must be specified");
    if (StringUtils3.isBlank(columnNamePath))
      throw new ConnectorException("XmlStreamTable", "A column name path must be specified");
    if (StringUtils3.isBlank(columnValuePath))
      throw new ConnectorException("XmlStreamTable", "A column value path must be specified");

    rowBuffer.reset();
    // Recomputed here, so a fixed-value table set or cleared after construction takes effect on
    // the next parse.
    hasFixedValues = fixedValues != null && fixedValues.size() > 0;
  }

  /**
   * Parses an XML string.
   */
  public void parseString(String document) throws ConnectorException
  {
    // A stored callback error surfaces before any more input is parsed.
    checkState();
    prepareParsing();
    try
    {
      xmlReader.loadString(document);
    }
    catch (Exception ex)
    {
      // A reader error mentioning "Invalid XML" becomes a message saying the response is not XML.
      // Any other reader error is rethrown with code "500" and its own message.
      if (StringUtils3.messageOf(ex).contains("Invalid XML"))
        throw ErrorMessages.createException("500", "{0} Expected xml, but could not parse the response.", new Object[] { StringUtils3.messageOf(ex) });
      throw new ConnectorException("500", StringUtils3.messageOf(ex));
    }
  }

  /**
   * Parses a chunk of characters from the XML stream.
   */
  public void parseChars(char[] chars, int offset, int length) throws ConnectorException
  {
    checkState();
    prepareParsing();
    try
    {
      xmlReader.writeChars(chars, offset, length);
    }
    catch (Exception ex)
    {
      if (StringUtils3.messageOf(ex).contains("Invalid XML"))
        throw ErrorMessages.createException("500", "{0} Expected xml, but could not parse the response.", new Object[] { StringUtils3.messageOf(ex) });
      throw new ConnectorException("500", StringUtils3.messageOf(ex));
    }
  }

  /**
   * Signals that parsing is complete.
   */
  public void finishParsing() throws ConnectorException
  {
    // The buffer is reset even when checkState then throws a stored error.
    rowBuffer.reset();
    checkState();
  }

  /**
   * Content written without parseDocument starts the parser on its first chunk.
   */
  protected void prepareParsing() throws ConnectorException
  {
    if (xmlReader == null)
      initParser();
  }

  /**
   * Throws the error stored by a callback: a ConnectorException as it is, any other wrapped.
   */
  protected void checkState() throws ConnectorException
  {
    if (lastError == null)
      return;
    if (lastError instanceof ConnectorException)
      throw (ConnectorException)lastError;
    throw new ConnectorException("XmlStreamTable", StringUtils3.messageOf(lastError), lastError);
  }

  /**
   * The path as the tracker builds it, with a leading '/' and no trailing one: "root/item/" gives
   * "/root/item".
   */
  protected String normalizePath(String path)
  {
    // Blank input gives "", which initParser rejects for the row, column name and column value
    // paths.
    if (StringUtils3.isBlank(path))
      return "";
    String normalized = path.trim();
    // Every trailing slash is removed, so "a//" becomes "/a".
    while (normalized.endsWith("/"))
      normalized = normalized.substring(0, normalized.length() - 1);
    return normalized.startsWith("/") ? normalized : "/" + normalized;
  }

  protected Hashtable normalizePathKeys(Hashtable values)
  {
    if (values == null)
      return null;
    Hashtable normalized = new Hashtable();
    // Keys must be Strings. Keys that normalize to the same path collapse into one entry.
    for (Object key : values.keySet())
      normalized.put(normalizePath((String)key), values.get(key));
    return normalized;
  }

  /**
   * Sets column rename mappings.
   */
  public void setColumnRenames(Hashtable renames) throws ConnectorException 
  {
    this.columnRenames = renames;
    this.hasRenames = columnRenames != null && columnRenames.size() > 0;
  }

  /**
   * Sets the row repeat element path.
   */
  public void setRowRepeatElement(String element)
  {
    rowRepeatElement = normalizePath(element);
    // Here rowRepeatElement is already normalized, so it starts with '/' and any wildcard is found
    // past index 0.
    rowRepeatNamespaced = rowRepeatElement.indexOf(pathWildcard) > 0;
  }

  /**
   * Sets the column name path.
   */
  public void setColumnNamePath(String path)
  {
    columnNamePath = normalizePath(path);
    columnNamespaced = columnNamePath.indexOf(pathWildcard) > 0;
  }

  /**
   * Sets the column value path.
   */
  public void setColumnValuePath(String path)
  {
    columnValuePath = normalizePath(path);
    columnValueNamespaced = columnValuePath.indexOf(pathWildcard) > 0;
  }

  /**
   * Sets the fixed value mappings.
   */
  public void setFixedValues(Hashtable values) throws ConnectorException
  {
    this.fixedValues = normalizePathKeys(values);
    // hasFixedValues follows the table given, before normalization.
    this.hasFixedValues = values != null && values.size() > 0;
  }

  /**
   * Sets the row output listener.
   */
  public void setRowListener(RowListener listener)
  {
    this.rowListener = listener;
  }

  public void setColumnPrefix(String prefix)
  {
    this.columnPrefix = prefix;
  }

  public void setTrimText(boolean trimText)
  {
    rowBuffer.setLowerCase(trimText);
  }

  public void setMaxRowLength(int maxLength)
  {
    rowBuffer.setPathMode(maxLength);
  }

  public void setRowSeparator(String separator)
  {
    rowBuffer.setPathMode(separator);
  }

  public void setRowOffset(int offset)
  {
    rowBuffer.setPathDepth(offset);
  }

  public void setRowLimit(int rowLimit)
  {
    rowBuffer.setRowLimit(rowLimit);
  }

  public void setRowStart(int rowStart)
  {
    rowBuffer.setNestMode(rowStart);
  }

  public void setDelimiter(char delimiter)
  {
    rowBuffer.setSeparator(delimiter);
  }

  public void setCloseTag(String closeTag)
  {
    rowBuffer.setDelimiter(closeTag);
  }

  public void setProcessEnabled(boolean processEnabled)
  {
    this.processEnabled = processEnabled;
  }

  public void setPathTracking(boolean track)
  {
    nameStack.setEnabled(track);
  }

  @Override
  public void onError(int code, String message)
  {
  }

  @Override
  public void onAttributes(String uri, String[] attributes)
  {
  }

  @Override
  public void onComment(String text)
  {
  }

  public void onStartDocument()
  {
  }

  @Override
  public void onText(String text)
  {
    // Once an error is stored, every callback returns at once, so only the first error is kept.
    if (lastError != null)
      return;
    try
    {
      // onStartElement and onEndElement both clear this buffer, so a parent element keeps only the
      // text that follows its last child.
      textBuffer.append(text);
    }
    catch (Exception ex)
    {
      lastError = ex;
    }
  }

  @Override
  public void onCdata(String content)
  {
  }

  @Override
  public void onNotation(String data, String publicId)
  {
    // The publicId, not the data, is appended as element text.
    onText(publicId);
  }

  @Override
  public void onDocType(String name, String declaration)
  {
  }

  @Override
  public void onEntity(String name)
  {
  }

  @Override
  public void onIgnorableWhitespace(String whitespace)
  {
  }

  @Override
  public void onProcessingInstruction(String instruction)
  {
  }

  private void stripPrefix(String qName)
  {
    // Only the part after the first colon is kept: "ns:item" becomes "item". A name starting with
    // a colon is kept whole.
    int colonIndex = qName.indexOf(':');
    if (colonIndex > 0)
      this.localName = qName.substring(colonIndex + 1);
    else
      this.localName = qName;
  }

  private void processAttributes() throws ConnectorException
  {
    // Attributes go to the name stack only while it is capturing a subtree.
    boolean nameStackTracking = !nameStack.isEmpty();
    int count = xmlReader.getAttributeCount();

    for (int attrIndex = 0; attrIndex < count; attrIndex++)
    {
      String key = xmlReader.getAttributeName(attrIndex);
      String value = xmlReader.getAttributeValue(attrIndex);

      if (nameStackTracking)
        nameStack.setAllAttr(key, value);
      // Each attribute is recorded under its own path, pushed onto the tracker and popped again,
      // so fixed values and column paths can target attributes.
      pathTracker.pushAttribute(key);
      recordValue(pathTracker.toString(), value);
      pathTracker.pop();
    }
  }

  @Override
  public void onStartElement(String namespace, String elementName, String qName, boolean isEmptyElement)
  {
    if (lastError != null)
      return;
    // Text is collected afresh for each element.
    textBuffer.setLength(0);
    this.isNullElement = isEmptyElement;
    try
    {
      stripPrefix(elementName);
      pathTracker.push(this.localName);
      String fullPath = pathTracker.toString();

      if (rowBuffer.hasParent())
      {
        // && binds tighter than ||: with a wildcard the value path is matched as a pattern, and in
        // every case it is also compared for equality.
        boolean isValuePath = columnValueNamespaced && StringUtils3.matches(columnValuePath, fullPath, true) || PathBuilder.pathsEqual(fullPath, columnValuePath);
        if (isValuePath)
        {
          // The value element's name tags any subtree captured beneath it.
          this.matchedPath = this.localName;
          rowDepth = 0;
        }
        else if (rowDepth >= 0)
          rowDepth++;

        // The first element nested inside a column value starts a name-stack capture of that
        // subtree.
        if (nameStack.isEmpty() && rowDepth > 0)
        {
          nameStack.push(fullPath);
          nameStack.applyToAll(this.matchedPath);
        }
      }
      else
      {
        boolean isRowElement;
        if (rowRepeatNamespaced)
        {
          // A wildcard path resolves to rowRepeatElement itself when it matches, or to "" when it
          // doesn't, so the equality check below works for both cases.
          fullPath = resolvePath(fullPath);
          isRowElement = PathBuilder.pathsEqual(fullPath, rowRepeatElement);
        }
        else
          isRowElement = PathBuilder.pathsEqual(fullPath, rowRepeatElement);

        if (isRowElement)
        {
          // Rows completed before this row element are emitted before the new group opens.
          flushRows();
          rowBuffer.beginGroup(fullPath);
          rowDepth = -1;
        }
      }

      // While a capture runs, each element name inside it goes to the stack.
      if (!nameStack.isEmpty())
        nameStack.applyToAll(elementName);
      if (processEnabled)
        processAttributes();
    }
    catch (Exception ex)
    {
      // The error stays stored until checkState throws it.
      lastError = ex;
    }
  }

  @Override
  public void onEndElement(String namespace, String elementName, String qName, boolean isEmptyElement)
  {
    if (lastError != null)
      return;
    try
    {
      String stackContent = null;

      if (!nameStack.isEmpty())
      {
        // Closing inside a capture: the collected text goes to the stack. If the top entry is
        // open, its string becomes the recorded value and the entry is popped.
        nameStack.applyAllNamed(textBuffer.toString());
        nameStack.finishAll();
        if (nameStack.isTopOpen())
        {
          stackContent = nameStack.peekString();
          nameStack.pop();
        }
      }

      // Read before the pop at the end, so the path still names the closing element.
      String fullPath = pathTracker.toString();
      stripPrefix(elementName);

      // Priority: the captured subtree first, then null for an empty element, then the element's
      // text.
      if (stackContent != null)
        recordValue(fullPath, stackContent);
      else if (isNullElement)
        recordValue(fullPath, null);
      else
        recordValue(fullPath, textBuffer.toString());

      if (rowBuffer.hasParent())
      {
        // The row ends when the closing path matches the open group, either as a wildcard pattern
        // or exactly. The last pending column is written, even with a null value, and the finished
        // rows are flushed.
        boolean isRowEnd = rowRepeatNamespaced 
          && PathBuilder.matchesWildcard(rowBuffer.getCurrentPath(), resolvePath(fullPath), false);
        boolean isGroupEnd = PathBuilder.pathsEqual(rowBuffer.getCurrentPath(), fullPath);

        if (isRowEnd || isGroupEnd)
        {
          flushPendingColumn(true);
          rowBuffer.exitGroup();
          flushRows();
          rowDepth = -1;
        }
        else if (rowDepth >= 0)
          rowDepth--;
      }

      isNullElement = false;
      textBuffer.setLength(0);
      pathTracker.pop();
    }
    catch (Exception ex)
    {
      lastError = ex;
    }
  }

  public void onEndDocument()
  {
  }

  /**
   * Writes pending column name/value pair for flattened output.
   */
  protected void flushPendingColumn(boolean ignoreNullValue) throws ConnectorException
  {
    // With ignoreNullValue, a name with no value is still written with a null value. Without it,
    // the pair is written only once a value is pending. For example, name "City", value "Paris",
    // then name "Zip": at "Zip" the pair City=Paris is written and "Zip" becomes pending.
    boolean canWriteValue = pendingColumnValue != null || ignoreNullValue;
    if (pendingColumnName != null && canWriteValue)
    {
      // The key joins the path and the name, for example "/rows/row/value/City".
      this.rowBuffer.addColumn(pendingPath + "/" + pendingColumnName, pendingColumnName, pendingColumnValue);
      pendingColumnName = null;
      pendingColumnValue = null;
    }
  }

  /**
   * Writes the string matching the current reader path into the internal buffer.
   */
  protected void emitCurrentValue() throws ConnectorException
  {
    // Records the current element's text, or null if the element was empty.
    recordValue(pathTracker.toString(), isNullElement ? null : textBuffer.toString());
  }

  /**
   * Writes the specified value into the current row.
   */
  protected void recordValue(String path, String value) throws ConnectorException
  {
    // Fixed-value paths are checked first. Name/value pairing happens only inside a row, and only
    // while no capture runs or the stack's top entry is open.
    if (hasFixedValues && fixedValues.containsKey(path))
      this.rowBuffer.addColumn(path, (String)fixedValues.get(path), value);
    else if (this.rowBuffer.hasParent() && (nameStack.isEmpty() || nameStack.isTopOpen()))
    {
      boolean isNameMatch = columnNamespaced && StringUtils3.matches(columnNamePath, path, true) || PathBuilder.pathsEqual(path, columnNamePath);
      boolean isValueMatch = columnValueNamespaced && StringUtils3.matches(columnValuePath, path, true) || PathBuilder.pathsEqual(path, columnValuePath);

      if (isNameMatch)
      {
        flushPendingColumn(true);
        String colName = value;
        // A rename replaces the name and skips the prefix. Otherwise a prefix "x" turns "City"
        // into "x:City".
        if (hasRenames && columnRenames.containsKey(colName))
          colName = (String)columnRenames.get(colName);
        else if (!StringUtils3.isBlank(columnPrefix))
          colName = columnPrefix + ":" + colName;

        pendingColumnName = colName;
        // With a wildcard value path, the pattern itself becomes the key prefix, so every match
        // shares one key.
        pendingPath = columnValueNamespaced ? columnValuePath : path;
      }
      else if (isValueMatch)
      {
        // A new value first writes any pair that already holds both a name and a value.
        flushPendingColumn(false);
        pendingColumnValue = value;
      }
    }
  }

  /**
   * Writes the row into the output table.
   */
  private void flushRows() throws Exception
  {
    while (rowBuffer.hasPendingRows())
    {
      // Each pending row fills the row object from context.getSchema(), which is then committed to
      // the context, or handed to the listener when one is set.
      ResultRow pendingRow = this.context.getSchema();
      pendingRow.setStructured(true);
      pendingRow.setAttributeList(rowBuffer.nextPendingRow());
      pendingRow.setAttributeMap(rowBuffer.getColumnIndex());

      if (rowListener == null)
        context.commit();
      else
        rowListener.onRow(context);
    }
  }

  private String resolvePath(String path) throws Exception
  {
    // A pattern ending in the wildcard must also pass matchesWildcard before the path is cached as
    // a row element.
    if (resolvedPaths.containsKey(path))
      return (String)resolvedPaths.get(path);
    else if (StringUtils3.matches(rowRepeatElement, path, true) && (!rowRepeatElement.endsWith(pathWildcard) || PathBuilder.matchesWildcard(path, rowRepeatElement, false)))
    {
      resolvedPaths.put(path, rowRepeatElement);
      return rowRepeatElement;
    }
    // A non-matching path gives "" and is not cached, so it is checked again each time it appears.
    return "";
  }

  @Override
  public void writeAll(char[] chars) throws Exception
  {
    // Content-sink entry points. Chunks may arrive in any sizes, and the first one starts the
    // parser.
    parseChars(chars, 0, chars.length);
  }

  @Override
  public void writeRange(char[] chars, int offset, int length) throws Exception
  {
    parseChars(chars, offset, length);
  }

  @Override
  public void startDocument()
  {
  }

  @Override
  public void endDocument() throws Exception
  {
    // The end of the document resets the row buffer and raises any stored error.
    finishParsing();
  }
}
