/*
 * Declares callbacks for writing named integers, text, attributes, and numeric values that carry
 * namespace and type details.
 */
package JalraTor;

public interface ValueWriter3 {
	public void writeIntValue(String name, int value);

	public void writeIntItem(String name, int value);

	public void writeIntField(String name, int value);

	public void writeIntTag(String name, int value);

	public void writeText(String text);

	public void writeAttribute(String key, String value);

	public void writeNumeric(String localName, String namespaceURI, String rawName, String type, double value, boolean hasMore);
}
