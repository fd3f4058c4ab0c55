/*
 * Returns the single value passed for an attribute. It raises an evaluation error if more than one
 * value is present (an array) or if no non-null value is present.
 */
package JalraTor;

class AttributeFunction implements SqlNameMapper
{
    /**
     * Returns the single value of the attribute; fails for arrays and missing attributes.
     */
    @Override
    public String format2(String[] args, String[] cal) throws ConnectorException
    {
        if (args.length > 1)
            throw Messages2.createError("rsb:evaluation", "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.");

        String attrVal = null;
        // An empty args array, or a single null element, leaves attrVal null and falls through to
        // the missing-attribute error.
        if (args.length > 0)
        {
            attrVal = args[0];
        }
        
        if (attrVal == null)
        {
            throw Messages2.createError("rsb:evaluation", "The value of the attribute could not be accessed: The attribute does not exist.");
        }
        
        return attrVal;
    }

    @Override
    public String describe()
    {
        return "<rsb:info title='[item.attr]' descr='Gets the value of the attribute specified.'/>";
    }
}
