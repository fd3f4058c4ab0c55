/*
 * A formatter that wraps its input text in HTML i tags, inserting the text unchanged and ignoring
 * any parameters. describe returns the info markup that documents it.
 */
package JalraTor;

public class ItalicFormatter extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | "
                + StringUtils3.nameOf(this)
                + "()]' desc='Renders the text represented by the attribute value in italics.'>"
                + "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
                + "<output desc='The text rendered in italic typeface.' /></rsb:info>";
    }

    @Override
    public String formatSingle(String txt, String[] parameters) throws ConnectorException {
        return "<i>" + txt + "</i>";
    }
}
