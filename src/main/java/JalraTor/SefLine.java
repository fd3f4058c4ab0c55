package JalraTor;

/**
 * One data line of a SEF file, split at its first '=' into the key (a set, segment, composite or
 * element id) and the definition that follows.
 */
class SefLine
{
  private String text;
  private int lineNumber;
  private String key;
  private String body;

  public SefLine(String text, int lineNumber)
  {
    this.text = text;
    this.lineNumber = lineNumber;
    int eq = text.indexOf('=');
    key = (eq < 0) ? text.trim() : text.substring(0, eq).trim();
    body = (eq < 0) ? "" : text.substring(eq + 1).trim();
  }

  public String getText()
  {
    return text;
  }

  public int getLineNumber()
  {
    return lineNumber;
  }

  public String getKey()
  {
    return key;
  }

  public String getBody()
  {
    return body;
  }

  public ProtocolException error(String message)
  {
    return new ProtocolException(1000, "Error while parsing SEF file at line " + lineNumber + ": " + message);
  }
}
