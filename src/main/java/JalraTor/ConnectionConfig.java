package JalraTor;

public class ConnectionConfig extends JsonReader
{
	public ConnectionConfig()
	{
		this(null);
	}
	
	public ConnectionConfig(ExtendedSink sink)
	{
		super(sink);		
	}	

	public void applyUrl(String url)
	{
		setInput(url);
		// Parses immediately, so parse errors surface from applyUrl, not at connect time.
		parse();			
	}
}
