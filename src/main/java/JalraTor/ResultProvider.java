package JalraTor;

/**
 * A common interface for exposing a {@code ResolvedResult}.
 */
interface ResultProvider extends ResourceLocator
{
	/**
	 * May throw ConnectorException instead of returning a result.
	 */
	ResolvedResult resolve() throws ConnectorException;
}
