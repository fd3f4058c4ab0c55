/*
 * Builds an Azure blob link string from positional formatter arguments and supplies a descriptor
 * of those arguments. formatValue needs at least four inputs and reads them by position: key,
 * account, container, blob, then an optional content type.
 */
package JalraTor;

public class AzureLinkFormatter extends AttributeFormatter implements SqlNameMapper
{
	@Override
	public String describe()
	{
		return "<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob [, contenttype]) ]' desc='Retrieves the link required for Azure.'><ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc /><input name=sharedkey   desc='The shared key used to access Azure.' required=true /><input name=account     desc='The account used to access Azure.' required=true /><input name=container   desc='The name of the container.' required=true /><input name=blob        desc='The name of the blob.' required=true /><input name=contenttype desc='The optional content type of the file.' /><output desc='The link required for Azure.'/></rsb:info>";
	}

	@Override
	public String formatValue(String name, String[] input) throws ConnectorException
	{
		String output = "";

		// Fewer than four inputs is rejected; elements past index 4 are ignored.
		if (input.length  < 4)
		{
			throw new ConnectorException("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
		}
		else
		{
			output = "mscs://" + input[1] + ".blob.core.windows.net/" + input[2] + "/" + input[3] + "?SharedKey=" + StringUtils3.urlEncode(input[0]);
			if (input.length > 4)
			{
				output += "&contentType=" + StringUtils3.urlEncode(input[4]);
			}
		}

		return output;
	}
}
