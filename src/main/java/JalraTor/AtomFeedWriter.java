package JalraTor;

import java.util.Vector;

/**
 * A class which is used to write a complete Atom XML feed response.
 */
public class AtomFeedWriter extends ResponseWriter
{

  /**
   * If <code>true</code>, the header has been written already.
   */
  protected boolean headerWritten = false;

  /**
   * The number of entries written since the last flush.
   */
  protected int entryCount = 0;

  /**
   * Complete the feed and flush the remaining data.
   */
  @Override
  public void complete(RequestContext cx)
    throws ConnectorException
  {
    // The footer is written only if a header was, so an empty result never gets a lone closing
    // tag.
    if (headerWritten)
      writeFooter();

    // Report no content when no output columns are defined.
    if (!headerWritten && (outputInfo == null || outputInfo.columns.size() <= 0))
      reportStatus(204);

    // Flush the last batch of data.
    flush(cx);
  }

  /**
   * Add an entry to feed.
   */
  @Override
  public void process(RequestContext cx, RowKey xe)
    throws ConnectorException
  {
    // The header is written lazily on the first entry.
    if (!headerWritten)
    {
      writeXmlHeader();

      headerWritten = true;
    }

    writeEntryFields(xe);

    // Flush the data every 150 entries.
    entryCount++;

    // The counter reaches 151 before a flush, so each flushed batch holds 151 entries, not 150.
    if (entryCount > 150)
    {
      flush(cx);

      entryCount = 0;
    }
  }

  /**
   * Write the header.
   */
  protected void writeXmlHeader()
  {
    content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    content.append("<" + feedName + " xmlns=\"" + "http://www.w3.org/2005/Atom" + "\" ");
    content.append("xmlns:m=\"" + getMetadataNamespace() + "\" >\r\n");
  }

  /**
   * Write an entry element.
   */
  protected void writeEntryFields(
      RowKey xe) throws ConnectorException
  {
    // The entry type is schemaNamespace.feedNameOutput in quotes, e.g. "ns.OrdersOutput".
    String e_tid = "\"" + schemaNamespace + "." + feedName + "Output\"";

    content.append(indent1 + "<element m:type=" + e_tid + ">\r\n");

    // Write all columns.

    if (isDynamic(outputInfo))
    {
      Vector names = xe.getNames("*", false);

      int ndx = 0;

      for (int i = 0; i < names.size(); i++)
      {
        String name = (String) names.get(i);

        // Names ending in @type hold type metadata and are not written as fields.
        if (name.endsWith("@type"))
          continue;

        String value = xe.getValue(name);

        if (value != null)
        {
          // Names are appended verbatim; values are XML-escaped.
          content.append(indent2 + "<" + name + ">");
          content.append(escapeXml(value));
          content.append("</" + name + ">\r\n");
        }
        else
          content.append(indent2 + "<" + name + " m:null=\"true\"/>\r\n");
        ndx++;
      }
    }
    else
    {
      for (int i = 0; i < outputInfo.columns.size(); i++)
      {
        String name = ((ColumnDefinition) outputInfo.columns.get(i)).name;

        String value = xe.getValue(name);

        if (value != null)
        {
          content.append(indent2 + "<" + name + ">");
          content.append(value);
          content.append("</" + name + ">\r\n");
        }
        else
          content.append(indent2 + "<" + name + " m:null=\"true\"/>\r\n");
      }
    }

    content.append(indent1 + "</element>\r\n");
  }

  /**
   * Complete the document.
   */
  protected void writeFooter()
  {
    content.append("</" + feedName + ">");
  }

  /**
   * Escape the XML special characters in a text value.
   */
  private static String escapeXml(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Set the response status unless an error status is already set.
   * @param code
   */
  protected void reportStatus(int code)
  {
    LogSession lc;

    lc = CurrentContext.getContext();

    if (lc != null && lc.getResponse().getStatus() < 400)
      lc.getResponse().setStatus(code);
  }
}
