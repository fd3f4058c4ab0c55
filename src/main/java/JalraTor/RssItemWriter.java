/*
 * Writes one RSS item entry containing a title and a description taken from the current row. Each
 * value first tries its rss: column, then the matching atom: column, then a default: fallbackText
 * for the description and "Untitled Item" for the title. hasAcceptedPrefix tells whether a column
 * name starts with one of the four prefixes this writer reads.
 */
package JalraTor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

class RssItemWriter extends BaseRssWriter
{
    /**
     * Column prefixes this writer reads: the rss and atom title and description or content.
     */
    protected Vector acceptedPrefixes = new Vector();
    
    RssItemWriter()
    {
        acceptedPrefixes.add("rss:title");
        acceptedPrefixes.add("rss:description");
        acceptedPrefixes.add("atom:content");
        acceptedPrefixes.add("atom:title");
    }

    @Override
    protected String getElementName()
    {
        return "item";
    }
    
    @Override
    protected String getRootName()
    {
        return "rss";
    }
    
    @Override
    protected void writeEntry(OutputStreamWriter threadWriter)
            throws ConnectorException, IOException
    {
        ResultRow row = getCurrent().getRow();
        String description = row.getAttribute("rss:description");
        String title = row.getAttribute("rss:title");
        //
        //Backups. If we don't have enough values at this point, use the
        //atom values, then defaults.
        if (description == null || description.equals(""))
            description = row.getAttribute("atom:content");
        // A description that is empty in both rss:description and atom:content uses fallbackText.
        if (description == null || description.equals(""))
            description = fallbackText.toString();
        if (title == null || title.equals(""))
            title = row.getAttribute("atom:title");
        if (title == null || title.equals(""))
            title = "Untitled Item";
        //
        StringBuffer fullEntry = new StringBuffer();
        appendElement(fullEntry, "title", title);
        appendElement(fullEntry, "description", description);
        // Only title and description are written here; the element name comes from getElementName.
        threadWriter.write(fullEntry.toString());
    }
    
    @Override
    protected boolean hasAcceptedPrefix(String columnPart)
    {
        // Prefix match, so a column such as "rss:title" or any name that begins with it is
        // accepted.
        for (int i = 0; i < acceptedPrefixes.size(); ++i)
            if (columnPart.startsWith((String)acceptedPrefixes.get(i)))
                return true;
        return false;
    }
}
