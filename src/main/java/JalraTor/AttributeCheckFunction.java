/*
 * Formats an attribute value as one of two strings: the first optional parameter when the value
 * reads as true, otherwise the second, defaulting to the words true and false.
 */
package JalraTor;

public class AttributeCheckFunction extends AttributeFormatter implements SqlNameMapper {

    public AttributeCheckFunction() {
    }


    @Override
    public String describe() {
        return "<rsb:info title='[rss:attr | " + StringUtils3.getTypeName(this) +  "([iftrue][, iffalse])]' " +
                "desc='Checks the attribute value and returns true (or iftrue) if true and false (or iffalse) if false.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />"+
                "<input name='iftrue' desc='The optional value returned if the attribute value is true.' default= 'true' />" +
                "<input name='iffalse' desc='The optional value returned if the attribute value is false.' default= 'false' />" +
                "<output desc='The string true/false or iftrue/iffalse as described.'/></rsb:info>";
    }

    @Override
    public String formatValue(String attrValue, String[] params) throws ConnectorException
    {
        String iftrue = "true";
        String iffalse = "false";

        // Parameters past the second are ignored, and with no parameters the defaults stay in
        // place.
        if (params.length > 0)
        {
            iftrue = params[0];
        }

        if (params.length > 1)
        {
            iffalse = params[1];
        }
        try {
          // toBoolean gets false as its default, and any throwable from it also yields iffalse, so
          // a value that cannot be read as boolean returns the second parameter.
          return StringUtils3.toBoolean(attrValue, false) ? iftrue : iffalse;
        }
        catch(Throwable e)
        {
            return iffalse;
        }

    }
}
