package JalraTor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lexical token-reader over a character stream. Presents a 1-character
 * read-ahead over a BufferedReader and emits whitespace-delimited and
 * single-quoted tokens.
 */
class TokenReader extends ElementBase {
  /** The underlying buffered reader, or null once closed. */
  private BufferedReader reader;

  /** Column position within the current line (zero-based). */
  private int column;

  /** Line position within the input (one-based). */
  private int line;

  /** True once the underlying reader reports EOF. */
  private boolean eof;

  /** Single-character read-ahead buffer; '\0' means nothing is currently peeked. */
  private char peeked;

  /**
   * Constructs an empty token reader bound to no input. Consumers must
   * not call {@link #readToken()} on the result.
   */
  public TokenReader() {
    // column starts at -1, so the first character read moves it to 0.
    peeked = '\0';
    eof    = false;
    line   = 1;
    column = -1;
  }

  /**
   * Constructs a token reader over the supplied input stream, wrapped in
   * a {@link BufferedReader}.
   *
   * @param in the underlying input stream
   */
  public TokenReader(InputStream in) {
    reader = new BufferedReader(new InputStreamReader(in));
    peeked = '\0';
    eof    = false;
    line   = 1;
    column = -1;
  }

  /** Closes the underlying reader. Safe to call repeatedly. */
  public void close() {
    // reader is set to null after closing, so a second call does nothing.
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException ignore) {
      }

      reader = null;
    }
  }

  /**
   * Reads the next token and additionally fails with a parse error if the
   * token is missing.
   *
   * @param desc a short description of the expected token, used in the parse error
   * @return the next token on success
   */
  public String readExpected(String desc) {
    String result = readToken();
    requireNonEmpty(result, desc);
    return result;
  }

  /**
   * Reads and returns the next token from the reader. Returns null
   * when EOF has been reached.
   *
   * <p>If the current character begins with a single quote the reader
   * continues until the next single quote is reached; the returned token
   * does not include the surrounding quotes. Otherwise, leading whitespace
   * is swallowed and characters are accumulated until whitespace is seen
   * or a character that begins another token is encountered.</p>
   *
   * @return the next token, or null at EOF
   */
  public String readToken() {
    String result = "";

    try {
      // EOF returns null, including when only trailing whitespace remains before EOF.
      if (isEof()) {
        result = null;
      } else {
        skipWhitespace();

        char c = readChar();

        // A quote starts a quoted token, and the quotes are stripped; there is no escape, so a
        // quoted token cannot contain a quote.
        if (isEof()) {
          result = null;
        } else if (c == '\'') {
          result = readQuotedString();
        } else {
          result = readWord(c);
        }
      }
    } catch (IOException e) {
      throw new ProtocolException(e);
    }

    return result;
  }

  /**
   * Consumes characters until the next non-whitespace character, leaving
   * the non-whitespace character in the peek buffer. Returns once EOF is
   * reached.
   *
   * @throws IOException if the underlying reader fails
   */
  public void skipWhitespace() throws IOException {
    while (!isEof()) {
      char c = peekChar();

      // peekChar sets eof when the stream runs out, so eof is checked again after the peek to stop
      // on the '\0' marker.
      if (isEof() || !Character.isWhitespace(c)) {
        break;
      } else {
        readChar();
      }
    }
  }

  /**
   * Returns true for characters that are neither digits, letters nor '.',
   * which form a token on their own.
   */
  public boolean isTokenChar(char c) {
    // Anything other than a letter, a digit or '.' is a one-character token, e.g. "A+B" reads as
    // "A", "+", "B".
    return !Character.isDigit(c) && !Character.isLetter(c) && (c != '.') ;
  }
  /**
   * Returns <t>true</t> when the two token strings are equal under a
   * case-insensitive comparison.
   *
   * @param t  a token just read from the stream; may be null
   * @param s  the expected token
   */
  public boolean isSameToken(String t, String s) {
    if (StringUtils3.isEmpty(t)) {
      return false;
    } else {
      return t.equalsIgnoreCase(s);
    }
  }

  /**
   * Returns <code>true</code> once the reader has hit EOF. Note that this
   * invariant can only change by calling {@link #readChar()} or
   * {@link #peekChar()} and examining the result, which populates the
   * peeked buffer. That leads to this idiom, which also examines the
   * contents of the peeked buffer:
   * <pre><code>
   *   if (tokRdr.peekChar() == 'E' && !tokRdr.isEof()) {
   *     // token is a valid uppercase 'E' and not an EOF char ('\0')
   *   }
   * </code></pre>
   *
   * @return true when all non-EOF characters have been consumed
   */
  public boolean isEof() {
    return eof;
  }

  /**
   * Raises a parse error if the supplied token is empty.
   *
   * @param token the token to validate
   * @param desc  a short description of the expected token
   */
  public void requireNonEmpty(String token, String desc) {
    if (StringUtils3.isEmpty(token)) {
      failPrematureEnd(desc);
    }
  }

  /**
   * Raises a parse error if the supplied token does not match the expected
   * token (case-insensitive). Also raises a parse error if the token is
   * empty.
   *
   * @param token the token to validate
   * @param desc  the expected token
   */
  public void requireEquals(String token, String desc) {
    if (StringUtils3.isEmpty(token)) {
      failPrematureEnd(desc);
    }

    // A null token still reaches this comparison only if failPrematureEnd returns normally; fail
    // always throws, so it never does.
    if (!token.equalsIgnoreCase(desc)) {
      failExpected(desc, token);
    }
  }

  /** Accumulates characters until the closing single-quote is seen. */
  private String readQuotedString() throws IOException {
    String result = "";

    while (true) {
      char c = readChar();

      // Reaching EOF before the closing quote raises a parse error and does not return a partial
      // token.
      if (isEof()) {
        failPrematureEnd("quoted string");
      }

      if (c == '\'') {
        break;
      } else {
        result += c;
      }
    }

    return result;
  }

  private String readWord(char c) throws IOException {
    String result = "" + c;
  // A token character stands alone; a word continues until whitespace, a token character or EOF,
  // and that stop character stays peeked.
  if(isTokenChar(c)){
    return result;
   }else
    while (true) {
      char n = peekChar();

      if (isEof() || Character.isWhitespace(n) || isTokenChar(n)) {
        break;
      } else {
        result += n;
        readChar();
      }
    }

    return result;
  }

  private char peekChar() throws IOException {
    // '\0' is the empty-buffer marker, so a real NUL in the input cannot be held as a peeked
    // character.
    if (peeked != '\0') {
      return peeked;
    }

    int ich = reader.read();

    if (ich < 0) {
      eof = true;
      return '\0';
    }

    // The line count moves when the newline is peeked; readChar then advances column from -1 to 0
    // when it consumes it.
    if (ich == '\n') {
      ++line;
      column = -1;
    }

    peeked = (char) ich;
    return peeked;
  }

  private char readChar() throws IOException {
    char result = peeked;
    peeked = '\0';

    // Consuming a peeked character counts only the column; the line was already counted during the
    // peek.
    if (result != '\0') {
      ++column;
      return result;
    }

    if (eof) {
      return '\0';
    }

    int ich = reader.read();

    if (ich < 0) {
      eof = true;
      return '\0';
    }

    if (ich == '\n') {
      ++line;
      column = -1;
    }

    ++column;

    return (char) ich;
  }

  private void failExpected(String c, String found) {
    fail("Expected '" + c + "' but found '" + found + "'.");
  }

  private void failPrematureEnd(String desc) {
    fail("Premature end of file while parsing " + desc + ".");
  }

  private void fail(String msg) {
    // Line and column give the position of the last character consumed.
    throw EdiUtils.error(msg + " Line " + line + ", Column " + column + ".");
  }
}
