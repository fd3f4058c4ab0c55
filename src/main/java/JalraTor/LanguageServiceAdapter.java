/*
 * Implements RecordStore by delegating each call to a RequestContext. Items are loaded and saved
 * through its item lookup and writer. Text is formatted through its name mappers and item
 * formatters. Base64 output goes to its response stream. Lookups that find nothing give null or an
 * empty string rather than an exception.
 */
package JalraTor;

import java.io.IOException;

/**
 * Provide an API over the request context object and used by the language service API.
 */
public class LanguageServiceAdapter implements RecordStore 
{	
	private RequestContext requestContext = null;

    /**
     * Creates the adapter.
     * @param requestContext the request context
     */
    public LanguageServiceAdapter(RequestContext requestContext){
        this.requestContext = requestContext;
    }

	@Override
	public void flush2(String value) throws IOException
	{
		// With no response stream the value is dropped silently; otherwise each write is flushed
		// at once.
		if (requestContext.responseStream != null)
		{
			requestContext.responseStream.write(Base64Encoder.encode(value));
			requestContext.responseStream.flush();
		}
	}


	/** Loads an item */
	@Override
	public ResultRow load(String command) throws ConnectorException
	{
		ResultRow item = null;
		
		RowKey node = requestContext.findItem(command);
		
		if (node != null)
		{
			// Items returned here are ItemAdapter instances marked writable, which save relies on
			// when it casts back.
			ItemAdapter adapter = new ItemAdapter(node);
			adapter.setWritable(true);
			item = adapter;
		}
		
		return item;
		
	}
	
	@Override
	public String query(String ddl, String[] command, String[] subs) throws ConnectorException 
	{
		String result ="";
		
		SqlNameMapper formatter = requestContext.getNameMapper(ddl);
		if (formatter != null)
		{
			result = formatter.format2(command, subs);
		}
		
		return result;
		
	}

	@Override
	public String queryWith(String rtf, ResultRow item, String[] command) throws ConnectorException 
	{
		String result ="";
		
		ItemFormatter formatter = requestContext.getItemFormatter(rtf); 
		if (formatter != null)
		{
			result = formatter.toHtml(item, command);
		}
		
		return result; 
	}	


	@Override
	public String execute(String t, String p, String[] c) throws ConnectorException 
	{
		requestContext.getParser(t);
		throw new ConnectorException("Not_Implemented", "The formatting for a feed has not yet been implemented in the language service.");
	}

	@Override
	public void save(String command, ResultRow item) throws ConnectorException 
	{
		// Because of this cast, save accepts only ItemAdapter rows such as those from load; any
		// other ResultRow throws ClassCastException.
		RowKey node  = ((ItemAdapter)item).getItem();
		requestContext.getItemWriter(command).write(node);
	}

	@Override
	public void store(String id, String mime, String location) throws ConnectorException
	{
		requestContext.getResourceStore().addResource(id, mime, location);

	}
}
