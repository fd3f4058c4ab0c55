package JalraTor;

/**
 * Base for event handlers; keeps the query whose events are written, which may be null.
 */
public class EventHandlerBase {

	protected ExtendedQuery query;

	public EventHandlerBase(ExtendedQuery query)
	{
		this.query = query;
	}
}
