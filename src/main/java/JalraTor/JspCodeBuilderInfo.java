/*
 * A SourceBuilder whose languageName is the fixed label "JSP Code Builder".
 */
package JalraTor;

class JspCodeBuilderInfo extends SourceBuilder
{
    @Override
    public String languageName()
    {
        return "JSP Code Builder";
    }
}
