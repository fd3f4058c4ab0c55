package JalraTor;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathRootFunction extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | getrootpath()]' desc='Returns the root of the path in the attribute value, such as / or C:\\, or an empty string for a relative path.'>"
                + "<ns prefix=File             name=http://www.rssbus.com/formatters/file />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            Path root = Paths.get(value).getRoot();
            return root == null ? "" : root.toString();
        } catch (InvalidPathException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
