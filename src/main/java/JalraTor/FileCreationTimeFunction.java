/*
 * Formatter that turns a file path held in an attribute into a timestamp: describe returns the
 * markup shown for it, and formatSingle formats the file's last-modified time with the "s" pattern
 * of DateTimeValue.
 */
package JalraTor;

import java.io.File;
import java.util.Date;

public class FileCreationTimeFunction extends AttributeFormatter2 implements SqlNameMapper {
    
    public FileCreationTimeFunction() {
    }
    
    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info title='[rss:attr | ");
        sb.append(StringUtils3.getClassName(this));
        sb.append("()]' desc='");
        sb.append("Returns the creation time of the file represented by the attribute value.");
        sb.append("'>");
        sb.append("<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />");
        sb.append("<output desc='The creation time of a file.'/>");
        sb.append("</rsb:info>");

        return sb.toString();
    }    

    @Override
    public String formatSingle(String val, String[] parameters) throws ConnectorException {
        // A null or empty path gives an empty string without touching the file system; for a
        // missing file, lastModified returns 0, which gives the epoch.
        if (StringUtils3.isNullOrEmpty(val)) {
            return "";
        }
        File file = new File(val);
        return new DateTimeValue(new Date(file.lastModified())).format("s");
    }
    
}
