package cdata.sql;

public abstract class TokenizerExtension
{
  /**
   * defines default tokenizer extension constant.
   *
   */
  public static final TokenizerExtension DefaultTokenizerExtension;

  /**
   * Returns escape character in SQL.
   *
   * @return escape character
   */
  public Character getEscapeChar()
  {
    return '\\';
  }

  /**
   * Literal string prefixes
   *
   * @return String[]
   */
  public String[] getLiteralStrPrefix()
  {
    // Each call builds a new array, so callers may change the result without affecting later calls
    // or subclasses.
    return new String[] { "_latin1", "_utf8", "N" };
  }

  /**
   * Get parameter prefix
   *
   * @return String[]
   */
  public String[] getParameterPrefix()
  {
    return new String[] {"?", "@" };
  }

  /**
   * The static initializer runs when the class loads, so the constant is set before any caller can
   * read it.
   */
  static
  {
    DefaultTokenizerExtension = new DefaultTokenizerExtensionImpl();
  }

  /**
   * implemented default tokenizer extension
   */
  static final class DefaultTokenizerExtensionImpl extends TokenizerExtension
  {
  }
}
