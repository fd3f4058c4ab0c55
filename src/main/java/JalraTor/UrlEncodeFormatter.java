/*
 * URL-encodes an attribute value in one of two ways. By default the whole string is encoded as a
 * single component. With a false first argument, it is treated as a full URL: the part up to and
 * including '?' is kept unchanged, and each query name and value is encoded on its own.
 */
package JalraTor;

import java.util.Vector;

/**
 * Attribute value formatter for escape characters in an URL component/full URL.
 */
public class UrlEncodeFormatter  extends AttributeFormatter2 implements  SqlNameMapper{

	/** {@inheritDoc} */
    @Override
    public String describe() {
        return 
		"<rsb:info title='[rss:attr | urlencode([isurlcomponent])]' " + 
             "desc='Converts the attribute value to a URL encoded string.'>" +
			"<ns prefix=HTML             name=http://www.vendor.example/formatters/html />" +
			"<input name='isurlcomponent' desc='The optional boolean value" +
			  " that specifies whether the attribute value is URL component or full URL." + 
			  " Default is true, an URL component.' values='true, false' def='true'/>" +
            "<output desc='The result of URL encoding.'/>" +
         "</rsb:info>";
    }

	/** {@inheritDoc} */
    @Override
    public String formatSingle(String value, String[] args) throws ConnectorException
    {
        boolean encodeWhole = true;

		// Retrieve the argument, if any.
		if(args != null && args.length > 0)
		{
			// A missing or unparsable argument keeps the default of true, whole-value encoding.
			encodeWhole = StringUtils3.toBoolean(args[0], encodeWhole);
		}

        if (encodeWhole)
            return StringUtils3.urlEncode(value);
        else
        {
            int qPos = value.indexOf("?");
            // With no '?', the full-URL mode returns the value untouched; the path itself is never
            // encoded.
            if (qPos <= -1)
                return value;

            String base = value.substring(0, qPos + 1);
            String query = value.substring(qPos + 1);

            if (StringUtils3.isEmpty(query))
                return value;

            Vector qNames = new Vector();
            Vector qValues = new Vector();
            // Names and values are filled into two parallel vectors, matched by index.
            StringUtils3.parseQuery(query, qNames, qValues);

            StringBuilder sbQS = new StringBuilder();
            for (int i =0; i < qNames.size(); i++)
            {
                if (sbQS.length() > 0)
                    sbQS.append('&');
                sbQS.append(StringUtils3.urlEncode((String) qNames.get(i)));
                // A name with no value, or an empty one, is written bare, so the query "a=1&b"
                // becomes encoded a, "=", encoded 1, then "&" and encoded b.
                if (qValues.size() > i && !StringUtils3.isEmpty((String) qValues.get(i)))
                {
                    sbQS.append('=').append(StringUtils3.urlEncode((String) qValues.get(i)));
                }
            }
            return base + sbQS.toString();
        }
    }
}
