/*
 * An attribute formatter that wraps a value in an HTML span with a style supplied by the caller.
 * It describes its single required style parameter in an rsb:info block.
 */
package JalraTor;

public class StyleFormatter extends AttributeFormatter2 implements SqlNameMapper {
	public StyleFormatter() {
	}

	@Override
	public String describe() {
		return "<rsb:info title='[rss:attr | " + StringUtils3.nameOf(this) + "(style)]' desc='Adds style to the string represented by the attribute value.'><ns prefix=HTML             name=http://www.formatters.example/formatters/html /><input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' /><output desc='The string after the style was added.' /></rsb:info>";
	}

	@Override
	public String formatSingle(String val, String[] params) throws ConnectorException {
		// An empty parameter array is an error that names this formatter.
		if(params.length < 1) {
			throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
		} else {
			// Only the first parameter is used and any others are ignored. The value "hi" with the
			// parameter 'color:red' gives <span style='color:red'>hi</span>.
			return "<span style=" + params[0] + ">" + val + "</span>";
		}
	}
}
