package JalraTor;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public class PathCombineFormatter extends AttributeFormatter2 implements SqlNameMapper {

    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | pathcombine(path)]' desc='Combines the path in the attribute value with the given relative path; an absolute path is returned as given.'>"
                + "<ns prefix=File             name=http://www.rssbus.com/formatters/file />"
                + "<output desc='The formatted value.'/></rsb:info>";
    }

    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException {
        if (args == null || args.length < 1) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        try {
            if (value == null || value.isEmpty()) {
                return args[0];
            }
            return Paths.get(value).resolve(args[0]).toString();
        } catch (InvalidPathException e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
