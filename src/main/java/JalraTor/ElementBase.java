package JalraTor;

import java.nio.charset.Charset;

public abstract class ElementBase implements Cloneable
{
	public String getEncoding()
	{
		return Charset.defaultCharset().name();
	}
}
