/*
 * Treats an attribute value as a file path and formats it as that file's length in bytes in
 * decimal. describe returns an rsb:info markup block for the formatter.
 */
package JalraTor;

import java.io.File;

public class FileSizeFormatter extends AttributeFormatter2 implements SqlNameMapper
{
  
public FileSizeFormatter()
  {
  super();
  }


public String describe()
  {
  StringBuilder buf=new StringBuilder(300);
  buf.append("<rsb:info title='[rss:attr | ");
  buf.append(StringUtils3.getName(this));
  buf.append("()]' desc='Returns the file size from the path represented by the attribute value.'>");
  buf.append("<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />");
  buf.append("<output desc='The size of the file.'/></rsb:info>");
  return buf.toString();
  }


public String formatSingle(String value,String[] options) throws ConnectorException
  {
  // Null or empty values give an empty string, and a path that doesn't exist gives "0" because
  // File.length returns 0 for it.
  if (StringUtils3.isNullOrEmpty(value))
    return "";

  File file=new File(value);

  return file.length() + "";
  }

  
}
