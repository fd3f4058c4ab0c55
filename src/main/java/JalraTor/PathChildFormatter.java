/*
 * Tests whether the path in the attribute value lies inside the path given as the first argument.
 * It returns the second argument (default "true") when it does, and the third (default "false")
 * when it does not. Both paths are turned into canonical form by java.io.File before the string
 * comparison, so relative segments and symbolic links are resolved first.
 */
package JalraTor;

import java.io.File;

public class PathChildFormatter extends AttributeFormatter2 implements SqlNameMapper
{
    public PathChildFormatter()
    {
    }

    @Override
    public String describe()
    {
        return "<rsb:info title='[rss:attr | " + StringUtils3.getName(this) + "(path[, ifchild][, ifnotchild])]' desc='Returns true (or ifchild) if the parameter value is a child of the path represented by the attribute value, false (or ifnotchild) otherwise.'>" + "<ns prefix='Path'           name='http://www.vendor.example/formatters/path' />" + "<input name='path' desc='The path to compare with the path represented by the attribute value.' required='true' />" + "<input name='ifchild'    desc='The optional value returned if the parameter value is a child of the path represented by the attribute value.' default='true'  />" + "<input name='ifnotchild' desc='The optional value returned if the parameter value is not a child of the path represented by the attribute value.' default='false' />" + "<output desc='The string true/false or ifchild/ifnotchild as described.'/>" + "</rsb:info>";
    }

    @Override
    public String formatSingle(String attributeValue, String[] args) throws ConnectorException
    {
        // The parent path is mandatory; the two result strings are optional.
        if (args.length < 1)
        {
            throw new ConnectorException(StringUtils3.getName(this), "You must set one parameter.");
        }
        // The attribute value is the candidate child, and args[0] is the directory it is tested
        // against.
        File file = new File(attributeValue);
        File parent = new File(args[0]);
        boolean isChild = false;
        try
        {
            // Compares canonical paths; the path itself also counts as a child, and a match must end
            // at a separator, so "/a/bc" is not a child of "/a/b". An I/O failure counts as "not a
            // child".
            String parentPath = parent.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            isChild = filePath.equals(parentPath) || filePath.startsWith(parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator);
        }
        catch (Exception e)
        {
            isChild = false;
        }
        // Missing result arguments fall back to the literal strings "true" and "false".
        String ifchild = (args != null && args.length > 1) ? args[1] : "true";
        String ifnotchild = (args != null && args.length > 2) ? args[2] : "false";
        return isChild ? ifchild : ifnotchild;
    }
}
