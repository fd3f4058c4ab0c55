package JalraTor;

/**
 * Renders an item as HTML for a request; extensions of this kind are listed and loaded by name.
 */
public interface ItemFormatter {

	String toHtml(ResultRow item, String[] urls) throws ConnectorException;

	String getDescription();
}
