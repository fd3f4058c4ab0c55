/*
 * Uppercases the first character of an attribute value if it is a letter and leaves the rest as
 * is; describe() gives its help markup with the string namespace.
 */
package JalraTor;

public class CapitalizeFormatter extends AttributeFormatter2 implements SqlNameMapper
{
	public CapitalizeFormatter()
	{
		super();
	}

  @Override
  public String describe()
  {
    return "<rsb:info title='[rss:attr | capitalize()]' desc='Returns the original attribute value with only its first character capitalized.'>"+
      FormatterNamespaces.STRING_FORMATTER+"<output desc='The attribute value with its first letter capitalized.'/>"+
      "</rsb:info>";
  }

	@Override
	public String formatSingle(String input, String[] parameters) throws ConnectorException
	{
		if(StringUtils3.isEmpty(input))
			return FormatterNamespaces.EMPTY_VALUE;

		char ch = input.charAt(0);
		// Non-letters stay as they are: "1abc" stays "1abc", while "abc" becomes "Abc".
		if(Character.isLetter(ch))
			ch = Character.toUpperCase(ch);

		return "" + ch + input.substring(1);
	}
}
