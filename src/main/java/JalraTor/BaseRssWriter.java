package JalraTor;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Writes rows as a feed: the root element, then one element for each row, whose body the subclass
 * writes from the row's columns. The columns that no accepted prefix covers are gathered, as
 * "name: value" lines, into the fallback text of the entry.
 */
abstract class BaseRssWriter
{
    protected StringBuffer fallbackText = new StringBuffer();
    private Item current;

    /**
     * The row being written.
     */
    protected static class Item
    {
        private final ResultRow row;

        Item(ResultRow row)
        {
            this.row = row;
        }

        public ResultRow getRow()
        {
            return row;
        }
    }

    protected abstract String getElementName();

    protected abstract String getRootName();

    protected abstract void writeEntry(OutputStreamWriter writer)
            throws ConnectorException, IOException;

    protected abstract boolean hasAcceptedPrefix(String columnPart);

    protected Item getCurrent()
    {
        return current;
    }

    public void write(OutputStreamWriter writer, ResultRow[] rows)
            throws ConnectorException, IOException
    {
        writer.write("<" + getRootName() + ">");
        for (int i = 0; i < rows.length; ++i)
        {
            current = new Item(rows[i]);
            fallbackText = new StringBuffer();
            String[] names = rows[i].getAllNames();
            for (int n = 0; n < names.length; ++n)
            {
                if (hasAcceptedPrefix(names[n]))
                    continue;
                String value = rows[i].getAttribute(names[n]);
                if (value == null || value.equals(""))
                    continue;
                if (fallbackText.length() > 0)
                    fallbackText.append("\n");
                fallbackText.append(escape(names[n]) + ": " + escape(value));
            }
            writer.write("<" + getElementName() + ">");
            writeEntry(writer);
            writer.write("</" + getElementName() + ">");
        }
        current = null;
        writer.write("</" + getRootName() + ">");
        writer.flush();
    }

    /**
     * Appends the element as it is: the value is not escaped.
     */
    protected void appendElement(StringBuffer sb, String name, String value)
    {
        sb.append("<" + name + ">");
        sb.append(value);
        sb.append("</" + name + ">");
    }

    protected static String escape(String text)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
