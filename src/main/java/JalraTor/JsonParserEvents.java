/*
 * Callback contract a parser drives with document start and end, element, text, column and error
 * events.
 */
package JalraTor;

public interface JsonParserEvents
{
	void startElement(String value);
	void endElement(String value);
	void onError(int severity, String message);
	void characters(String value);
	void setColumn(String value);
	void startDocument();
	void endDocument();
}
