/*
 * Event handler on EventHandlerBase; the no-argument constructor passes a null query.
 */
package JalraTor;

public class DefaultEventHandler extends EventHandlerBase {
	
	public DefaultEventHandler()
	{
		this(null);
	}

	public DefaultEventHandler(ExtendedQuery query)
	{
		super(query);
	}
	

}
