package JalraTor;

/**
 * Contract for a source that reports its ElementKind and loads into a RequestContext.
 */
public interface FeedSource {
	ElementKind getSource();
	void load(RequestContext cx) throws ConnectorException;
}
