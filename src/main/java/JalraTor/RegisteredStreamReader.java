package JalraTor;

import java.io.IOException;
import java.io.InputStream;

/**
 * A BlockInputStream that registers itself as the source of its reader.
 *
 */
public class RegisteredStreamReader extends 
		BlockInputStream 
{

	public RegisteredStreamReader(InputStream is, InflatingReader r, int bl, int i, boolean ar) 
	{
		super(is, r, bl, i, ar);
		
		// The reader is told this stream is its source only after the superclass has finished
		// constructing it.
		r.setSource(this);
	}
	
	
	/**
	 * Reads everything into the buffer; an IOException is swallowed, so callers get whatever was
	 * buffered before the failure.
	 */
	public void readAll()
	{
		try 
		{ 
			this.fillBuffer();
		} 
		catch (IOException e) 
		{
		}
	}
}
