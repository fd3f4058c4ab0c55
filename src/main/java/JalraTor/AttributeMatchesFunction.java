package JalraTor;

public class AttributeMatchesFunction extends AttributeFormatter2 implements SqlNameMapper {
    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | ifmatches(value[, ifmatch][, ifnotmatch])]' desc='Returns true (or ifmatch) if the attribute value matches the first parameter, otherwise false (or ifnotmatch).'><ns prefix=String         name=http://www.scripting.example/formatters/string /><input name='value'      desc='The value that will be compared with the attribute value.' required='true' /><input name='ifmatch'    desc='The optional value returned if the attribute value matches the parameter value.' default='true'  /><input name='ifnotmatch' desc='The optional value returned if the attribute value does not match the parameter value.' default='false' /><output desc='The result of the match.'/></rsb:info>";
    }
    
    @Override
    public String formatSingle(String value, String[] parameters) throws ConnectorException {
        String matchTo      = "true";
        String dontMatchTo  = "false";
        
        // With no parameters there is nothing to compare against, so it throws. Example: with
        // parameters {"a*", "yes"}, the result is "yes" on a match and "false" otherwise.
        if (parameters.length < 1) throw new ConnectorException(StringUtils3.getClassName(this), "You must set at least one parameter." );
		if (parameters.length > 1) matchTo      = parameters[1];
		if (parameters.length > 2) dontMatchTo = parameters[2];
		
		return WildcardMatcher.matchPattern(value, parameters[0]) ? matchTo : dontMatchTo;
    }
}
