package JalraTor;

/**
 * Receives the element events of a JSON parse, plus parseError, which takes the parser's error code.
 */
public interface JsonElementSink {
  void characters(String text);

  void endElement(String name);

  void parseError(int code, String message);

  void warning(String message);

  void startElement(String name);
}
