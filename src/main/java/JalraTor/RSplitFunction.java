/*
 * Formatter that splits an attribute value on a delimiter and returns one token chosen by an
 * index; positive indices count from the right starting at 1, negative ones from the left.
 */
package JalraTor;

/**
 * Formatter for splitting a string and returning a single token.
 */
public class RSplitFunction extends AttributeFormatter2 implements SqlNameMapper
{
  @Override
  public String describe()
  {
    return
     "<rsb:info "
   + "title='[rss:attr | rsplit(delimiter, integer_index)]' "
   + "desc='Splits the string represented by the attribute value into tokens delimited with the first parameter and returns the token at the index specified by the second parameter; counts from the right.'>"
   + "<ns prefix=String     "
   + "    name=http://www.formatters.example/formatters/string"
   + " />"
   + "<input name='delimiter' desc='The string used as a separator for splitting the string into tokens.' required='true' />"
   + "<input name='index' desc='The index of the token requested where the first token is at index 1.' required='true' />"
   + "<output desc='The requested token.'/>"
   + "</rsb:info>"
   ;
  }

  @Override
  public String formatSingle(String attributeValue, String[] formatterArgs) throws ConnectorException
  {
    if (formatterArgs.length < 2)
      throw new ConnectorException(StringUtils3.nameOf(this), "You must set two paramters.");
    int par2 = StringUtils3.toInt(formatterArgs[1], 1);
    // An index of 0 or an empty value gives an empty string before any splitting happens.
    if (par2 == 0 || StringUtils3.isNullOrEmpty(attributeValue))
      return "";
    // An empty or null delimiter falls back to a single space.
    String par1   = StringUtils3.isNullOrEmpty(formatterArgs[0]) ? " " : formatterArgs[0];
    String[] toks = StringUtils3.split(attributeValue, false, par1);
    int toksSize  = toks.length;
    int idx;
    // If the split yields three tokens a, b, c, toksSize is 3: index 1 gives idx 2, "c"; index -1
    // gives idx 0, "a"; index 4 or -4 is out of range and gives "".
    if (par2 >= 1 && par2 <= toksSize)
      idx = toksSize - par2;
    else if (par2 < 0 && (toksSize + par2) >= 0)
      idx = (-1 - par2);
    else return "";
    return toks[idx];
  }
}
