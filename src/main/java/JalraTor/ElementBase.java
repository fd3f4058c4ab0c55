package JalraTor;

import java.nio.charset.Charset;

public abstract class ElementBase implements Cloneable
{
	protected static final byte[] EMPTY_BYTES = new byte[0];

	public String getCharset()
	{
		return Charset.defaultCharset().name();
	}

	public String getEncoding()
	{
		return getCharset();
	}
}
