package JalraTor;

/**
 * Engine that passes an optional result cursor to the base class; the no-argument form passes
 * null.
 */
public class HttpEngine extends EngineBase
{
	public HttpEngine() {
		this(null);
	}
	
    public HttpEngine(WireWriter newDataReader)
    {
        super(newDataReader);
    }
}
