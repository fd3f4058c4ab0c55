package JalraTor;

import java.util.Locale;
import java.util.Vector;

/**
 * A ByteCodec whose character set can be configured. It also encodes and
 * decodes MIME header text.
 */

class MimeCharsetCodec extends ByteCodec {
  /**
   * Mode constants; configure() clamps any value outside P_DEFAULT..P_JAPAN to P_DEFAULT.
   */
  final static private int P_DEFAULT = 0;
  final static private int P_JAPAN = 1;

  private String primaryCharset;
  private String secondaryCharset;

  private int mode;

  private Vector charsets = new Vector();

  static private Vector defaultCharsets = new Vector();

  /**
   * The charsets of the default mode.
   */
  static {
    // The empty name stands for "no charset" and sits ahead of US-ASCII, in the same order
    // configure() uses for the default mode.
    defaultCharsets.addElement("");
    defaultCharsets.addElement("US-ASCII");
  }

  /**
   * Creates a new instance. If useLocale is set, the mode follows the default locale.
   */

  public MimeCharsetCodec(boolean useLocale) {
    if (useLocale) {
      Locale locale = Locale.getDefault();

      // Both the JAPAN locale and the plain JAPANESE language locale select the Japan mode; every
      // other locale gets the default mode.
      if (!locale.equals(Locale.JAPAN) && !locale.equals(Locale.JAPANESE)) {
        configure(P_DEFAULT);
      }
      else {
        configure(P_JAPAN);
      }
    }
  }

  public MimeCharsetCodec() {
    this(true);
  }

  /**
   * Sets the mode and the charsets that belong to it.
   *
   * @param locale The mode; unknown values fall back to the default mode.
   */
  void configure(int locale) {
    // Out-of-range values such as -1 or 5 become P_DEFAULT, so the switch below always matches a
    // case.
    mode = (locale >= P_DEFAULT && locale <= P_JAPAN) ? locale : P_DEFAULT;
    // A fresh Vector is built on every call, so charsets from an earlier mode never linger.
    charsets = new Vector();

    switch(mode) {
      /**
       * The default mode.
       */
      case P_DEFAULT: {
        primaryCharset = null;
        secondaryCharset = null;
        charsets.addElement("");
        charsets.addElement("US-ASCII");
        break;
      }

      /**
       * The mode for Japan (iso-2022-jp)
       */
      case P_JAPAN: {
        secondaryCharset = "ISO-2022-JP";
        // The empty primary charset keeps the decoding methods on the default path, while
        // encodeWithCharset and encodeWithDefault use ISO-2022-JP.
        primaryCharset = "";
        charsets.addElement("");
        charsets.addElement("US-ASCII");
        charsets.addElement("ISO-2022-JP");
        break;
      }
    }
  }

  /**
   * Returns the current mode.
   */

  int getMode() {
    return mode;
  }

  void reset() {
    // Rebuilds the charsets for the current mode, which discards anything set through
    // setCharsetSpec or the setters.
    configure( mode );
  }

  /**
   * Returns the character set being streamed.
   */

  String getCharsetSpec() {
    String currentMime;
    currentMime = (primaryCharset == null) ? "" : primaryCharset;

    // The secondary charset is added only when it is non-empty and differs from the primary, e.g.
    // "" and "ISO-2022-JP" give "ISO-2022-JP", and "A" and "B" give "A/B".
    if (null != secondaryCharset &&
        0 < secondaryCharset.length() &&
        !currentMime.equals(secondaryCharset)) {
      currentMime += (0 < currentMime.length() ? "/" : "") + secondaryCharset;
    }

    return currentMime;
  }

  /**
   * Configures the object to use a different MIME character set for the steam data.
   */

  void setCharsetSpec(String charset) {
    if (charset == null) {
      charset = "";
    }

    // "A/B" sets the primary to A and the secondary to B; a value with no slash sets both to the
    // same value.
    int slashIdx = charset.indexOf("/");
    //look for from/to
    primaryCharset = (slashIdx == -1) ? charset : charset.substring(0, slashIdx);
    secondaryCharset = (slashIdx == -1) ? charset : charset.substring(slashIdx + 1);
  }

  /**
   * Returns the currently set charset.
   */

  String getPrimaryCharset() {
    return (primaryCharset == null) ? "" : primaryCharset;
  }

  void setPrimaryCharset(String charset) {
    primaryCharset = charset;
  }

  void setSecondaryCharset(String charset) {
    if (charset == null) {
      charset = "";
    }

    secondaryCharset = charset;
  }

  String getSecondaryCharset() {
    return (secondaryCharset == null) ? "" : secondaryCharset;
  }

  /**
   * Return the encoding (from supported character sets) that
   * contains this character.
   */
  private static String charsetFor(char c) {
    // Any character above 0x7F is mapped to UTF-8, and plain ASCII to the empty charset.
    return ((c & 0xff80) != 0) ? "UTF-8" : "";
  }

  /**
   * Encodes the given string.
   * @param  text The text to be encoded.
   * @param  maxWidth The maximum line width.
   */
  String encodeText(String text, int maxWidth) {
    return encodeHeader("", text, maxWidth, "");
  }

  /**
   * Encodes a header value, using the secondary charset if one is set.
   *
   * @param  name The header name.
   * @param  text The header value.
   * @param  maxWidth The maximum line width.
   */

  String encodeWithDefault(String name, String text, int maxWidth) {
    return encodeHeader(name, text, maxWidth, (secondaryCharset == null) ? "" : secondaryCharset);
  }

  /**
   * Appends the bytes and returns the running line length; when that length exceeds maxWidth, the
   * buffer is split at the last space or line break, FOLD is inserted there, and the length
   * becomes the number of bytes after the split point.
   */
  private static int foldLine(ByteBuffer3 outBuf, byte[] bytes, int lengthSoFar, int maxWidth) {
    outBuf.appendBytes(bytes);
    lengthSoFar += bytes.length;

    if (lengthSoFar > maxWidth) {
      int idx1 = outBuf.lastSearch(SPACE);
      int idx2 = outBuf.lastSearch(LINE_BREAK);
      int idx   = (idx1 > idx2) ? idx1 : idx2;

      // if only whitespace lies between the break and the line start, don't fold.
      for (int i = idx-1; i > 0; i--) {
        byte c = outBuf.byteAt(i);

        if (c == '\n' || c == '\r') {
          return lengthSoFar;
        }
        else if (c != '\t' && c != ' ') {
          break;
        }
      }

      byte[] temp = outBuf.copyFrom(idx);
      outBuf.removeFrom(idx).appendBytes(FOLD).appendBytes(temp);
      lengthSoFar = temp.length;
    }

    return lengthSoFar;
  }

  private static void appendEncodedWords(ByteBuffer3 out, String text, String fromCharset, String toCharset, int maxWidth) {
    byte[] h1    = FOLD;

    // The +2 skips past the fold marker; lastSearch returning -1 gives 1, which means no fold yet,
    // so the line length is counted from the start of the buffer.
    int lastIdx = out.lastSearch(h1) + 2;
    if (lastIdx == 1) {
      lastIdx = 0;
    }
    int len     = out.length() - lastIdx;

    // ASCII text is written word by word, and each whitespace character starts the next word so
    // that folds fall on whitespace.
    if (fromCharset.equals("") || fromCharset.equals("US-ASCII")) {
      StringBuffer typed = new StringBuffer();

      for (int i = 0; i < text.length(); i++) {
        char ch = text.charAt(i);

        if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
          len = foldLine(out, toBytes(typed.toString()), len, maxWidth);
          typed = new StringBuffer(ch + "");
        }
        else {
          typed.append(ch);
        }
      }

      len = foldLine(out, toBytes(typed.toString()), len, maxWidth);
    }
    else {
      //encode as base64 encoded words
      ByteBuffer3 wordBuf = new ByteBuffer3();  // Collection of encoded words (strings).
      EncodingCodec encoder  = new EncodingCodec(null, new Object());

      encoder.setFormat(1);
      encoder.setWrapLines(false);

      int i = 0;

      if (toCharset.equals("")) {
        //check for space translations
        char ch = text.charAt(i);
        if (ch == ' ' || ch == '\t') {
          i++;
          len = foldLine(out, new byte[] {(byte)ch}, len, maxWidth);
        }
      }
      else {
        wordBuf.assign(SPACE);
    }

      byte[] encodedFrom = toBytes("=?" + fromCharset + "?B?");
      byte[] encodedTo   = toBytes("?=");

      // Reserves room for the "=?charset?B?" and "?=" wrappers plus 4 more bytes, then scales by
      // 3/4 because base64 turns 3 bytes into 4 characters; e.g. a width of 76 with 17 bytes of
      // wrapper gives 55, and 55*3/4 = 41.
      int adjustedWidth = maxWidth - 4 - (encodedFrom.length + encodedTo.length);
      int maxLength = (adjustedWidth * 3 / 4);
      for (; i < text.length();) {
        try {
          // When less than 16 bytes remain on this line, the space is measured again from the last
          // space or break; if it is still under 16, the chunk size is forced so the loop keeps
          // moving forward.
          int maxClipLen = maxLength - len;      // size before wrap
          if (maxClipLen < 16)                   // look for wrap after
          {
            int idx1 = out.lastSearch(SPACE);
            int idx2 = out.lastSearch(LINE_BREAK);
            int idx = (idx1 > idx2) ? idx1 : idx2;
            maxClipLen = maxLength - (out.length() - idx);
          }
          if (maxClipLen < 16)                   // wrap failed, just force split on bytes.
          {
            maxClipLen = maxLength - 1;
          }

          // Each chunk covers (maxClipLen*3/4)/2 characters, with 2 held back when more text
          // follows, which leaves room for multi-byte characters after charset encoding.
          int clipLen     = i + ((maxClipLen * 3 / 4) / 2);
          boolean more    = false;
          if (clipLen > text.length())
          {
            clipLen = text.length();
          }
          else
          {
            clipLen -= 2;
            more = true;
          }


          byte[] inputBytes = encode(text.substring(i, clipLen), fromCharset);  // text in the source charset
          encoder.setDecodedData( inputBytes );
          encoder.encode();
          byte[] outputBytes = encoder.getEncodedData();
          wordBuf.appendRange( encodedFrom, 0, encodedFrom.length );
          wordBuf.appendRange( outputBytes, 0, outputBytes.length );
          wordBuf.appendRange( encodedTo, 0, encodedTo.length );
          if (more)
          {
            wordBuf.appendRange(h1, 0, h1.length);
          }

          // Folding here is measured against maxLength and not maxWidth.
          len = foldLine(out, wordBuf.toByteArray(), len, maxLength);

          i = clipLen;
          wordBuf.assign( SPACE );
        }
        catch (Exception ex) {
          break;
        }
      }
    }
  }

  /**
   * This method will encode the string in a header friendly way.  Each word that needs to
   * be base64 encoded will be.  All words are broken into pieces that exactly fill
   * up to the max line length.
   */

  public static String encodeHeader(String mimeField, String transcodedText, int maxWidth, String origCharset) {
    ByteBuffer3 out = new ByteBuffer3();                // Collection of all data.
    String cn = "";                 // Text pending for the current charset.
    String cq = "";                 // Current word.

    out.appendString(mimeField);

    String lastCharset = "";
    String currentCharset = "";
    String prevCharset = "";

    for (int i = 0; i < transcodedText.length(); i++) {
      char c = transcodedText.charAt(i);

      // Get rid of line breaks.
      if (c == '\r' || c == '\n') {
        c = ' ';
      }

      if (c == ' ' || c == '\t') {
        // Whitespace ends the current word, and the whitespace character itself starts the next
        // word.
        cn += cq;               // Make sure the finished word goes on cn.
        cq = "" + c;
        lastCharset = "";
        continue;
      }
      else if (c == '"') {
        // A quote preceded by a backslash is kept as part of the word and does not end the run.
        if (!cq.toString().endsWith("\\")) {
          cn += cq;

          if (cn.length() > 0) {
            appendEncodedWords(out, cn.toString(), currentCharset, prevCharset, maxWidth);
        }

          cn = "";
          appendEncodedWords(out, "\"", "", currentCharset, maxWidth);    // put it on the out buffer but don't keep anything or look for delim

          // Reset for the next match
          prevCharset = "";
          currentCharset = "";
          lastCharset = "";
          cq = "";
          continue;
        }
        else {
          cq = cq + c;
          continue;
        }
      }

      String bestCharset = charsetFor(c);

      // A run is flushed only when the charset it needs differs from both the last and the current
      // charset; a switch back to ASCII inside a run does not flush it.
      if (!bestCharset.equals(lastCharset)) {  // the char set changed
        if (bestCharset.equals(currentCharset)) {
          lastCharset = bestCharset;
        }
        else if (!currentCharset.equals(origCharset) &&
                  origCharset.length() > 0) {
          if (cn.length() > 0) {
            appendEncodedWords(out, cn.toString(), currentCharset, prevCharset, maxWidth);
          }

          cn = "";

          prevCharset = currentCharset;

          currentCharset = origCharset;
          lastCharset = origCharset;
        }
        else if (!bestCharset.equals("") && origCharset.length() == 0) {
          if (cn.length() > 0) {
            appendEncodedWords(out, cn.toString(), currentCharset, prevCharset, maxWidth);
          }

          cn = "";

          prevCharset = currentCharset;

          currentCharset = bestCharset;
          lastCharset = bestCharset;
        }
      }

      cq = cq + c;
    }

    cn = cn + cq;

    appendEncodedWords(out, cn.toString(), currentCharset, prevCharset, maxWidth);
    return toText(out.toByteArray());
  }

  String decodeHeader(String text) {
      return decodeWords(text);
  }

  /**
   * This method takes our header/text string and translates it into
   * a human-readable value (Unicode in Java).
   */


  public static String decodeWords(String text) {
    String result = "";
    int i = 0;
    EncodingCodec decoder = new EncodingCodec(null, new Object());

    // Search for encoded word strings one at a time.
    while (true) {
      // Get the first index of the encoded word.
      int start = text.indexOf("=?", i);

      if (start == -1) {
        break;
      }
      // start now points at the charset name, just after "=?".
      start += 2;

      // Make sure the encoded word is terminated.
      if (text.indexOf("?=", start) == -1) {
        break;
      }

      // Append raw text to result.  Drop it if it is only whitespace and there is already text.
      String str = text.substring(i, start - 2);

      // Raw text that is only whitespace is dropped once output exists, so the whitespace between
      // adjacent encoded words is dropped.
      result += (result.length() > 0 && str.trim().length() == 0) ? "" : str;

      // 1. Get the charset of the encoded word.
      int charsetEnd = text.indexOf("?", start);

      if (charsetEnd == -1) {
        break;
      }

      String charset = text.substring(start, charsetEnd);

      // 2. Get the type of coding.
      charsetEnd++;             // Skip the "?".

      int codingEnd = text.indexOf("?", charsetEnd);

      if (codingEnd == -1) {
        break;
      }

      String coding = text.substring(charsetEnd, codingEnd);

      // Go past the "?".
      codingEnd++;

      // 3. Get the encoded text up to the final "?=".
      i = text.indexOf("?=", codingEnd);

      if (i == -1) {
        // When a word has no terminator, i goes back to its "=?" so the raw text that follows is
        // kept unchanged.
        i = start - 2;
        break;
      }

      String actualText = text.substring(codingEnd, i);

      try {
        // "B"/"b" selects base64 (format 1); any other coding is treated as quoted-printable
        // (format 2), where '_' stands for a space.
        int encodingType = coding.equalsIgnoreCase("b") ? 1 : 2;

        if (encodingType == 2) {
          actualText = actualText.replace('_', ' ');
        }

        decoder.setEncodedData(toBytes(actualText));
        decoder.setFormat(encodingType);
        decoder.decode(1);

        // Return the unicode equivalent of the same string.
        result = result + decodeCharset(decoder.getDecodedData(), charset);
      }
      catch(Exception ex) {
      }

      // Go past the final "?=".
      i += 2;

      // Check to see if the encoded word is followed by a space and another encoded word.
      if (text.indexOf(" ", i) == i && text.substring(i).trim().startsWith("=?")) {
        i++;
      }
    }

    // Add the rest of the text.
    result += text.substring(i);
    String unstruct = "";

    // Process embedded iso-2022-jp sequences.
    for (i = 0; ; ) {
      // Text between an ISO-2022-JP escape-in (ESC $ @ or ESC $ B) and an escape-out (ESC ( B
      // or ESC ( J) is decoded; the plain text before the escape-in is kept as is.
      int j = result.indexOf("\033$@", i);

      if (j == -1) {
        j = result.indexOf("\033$B", i);
      }

      if (j == -1) {
       break;
      }

      unstruct += result.substring(i, j);

      i = result.indexOf("\033(B", j);

      if (i == -1) {
        i = result.indexOf("\033(J", j);
      }

      if (i == -1) {
        break;
      }

      i += 3;

      try {
        unstruct = unstruct + decodeCharset(toBytes(result.substring(j, i)), "ISO-2022-JP");
      }
      catch (Exception ex) {
      }
    }

    // When the last escape-in has no matching escape-out, i is -1 and nothing after the last
    // decoded segment is added.
    if (i >= 0 && i < result.length()) {
      unstruct += result.substring(i);
    }

    return unstruct.trim();
  }

  /**
   * Translates the given bytes to unicode.
   */

  String decodeBytes(byte[] bytes, int offset, int len) {
    return (primaryCharset == null || primaryCharset.length() <= 0) ? toText(bytes, offset, len) :
                                                                      decode(bytes, offset, len, primaryCharset);
  }

/**
 * Translates bytes into string. If we have a mime type, we just translate the bytes
 * into a string using that character set.
 */
  String decodeWithCharset(byte[] bytes) {
    return (primaryCharset == null || primaryCharset.length() <= 0) ? toText(bytes) :
                                                                      decodeCharset(bytes, primaryCharset);
  }


  /**
   * Translates string into bytes.
   */

  byte[] encodeWithCharset(String text) throws ExceptionText {
    return (secondaryCharset == null || secondaryCharset.length() <= 0) ? toBytes(text) :
                                                                      encode(text, secondaryCharset);
  }

  /**
   * Parse the charset attribute of a header.
   */

  void parseCharsetFromContentType(String header) {
    // A null primary charset (the default mode) means the Content-Type charset is never taken up.
    if (primaryCharset == null) {
      return;
    }

    int index = header.toLowerCase().indexOf("charset");

    if (index == -1) {
      return;
    }

    index = header.indexOf("=", index);

    if (index == -1) {
      return;
    }

    index++;

    int index2 = header.indexOf(";", index);
    // Takes the text after "charset=" up to the next ';', then removes surrounding whitespace and
    // at most one quote at each end, e.g. charset="utf-8"; gives utf-8.
    primaryCharset = (index2 == -1) ? header.substring(index) : header.substring(index, index2);
    primaryCharset = primaryCharset.trim();

    if (primaryCharset.startsWith("\"") || primaryCharset.startsWith("'") ) {
      primaryCharset = primaryCharset.substring(1);
  }

    if (primaryCharset.endsWith("\"") || primaryCharset.endsWith("'") ) {
      primaryCharset = primaryCharset.substring(0, primaryCharset.length() - 1);
    }
  }

  /**
   * Executes the SMTP dot stuffing.
   */
  static ByteBuffer3 dotStuff(ByteBuffer3 bb3) {
    int idx = 0;
    byte[] t1 = toBytes(".");
    byte[] t2 = toBytes("\n.");
    ByteBuffer3 out = new ByteBuffer3();

    // Doubles a dot at the very start of the data, and then every dot that follows a newline.
    if (bb3.search(t1) == 0) {
      out.appendBytes(t1).appendBytes(t1);
      idx++;
    }

    int dotIdx;

    // A match at 0 is a newline at the very start of the data; the leading dot itself is
    // already handled above.
    while ((dotIdx = bb3.searchFrom(t2, idx)) >= 0) {
      out.appendBytes(bb3.copyRange(idx, dotIdx)).appendBytes(t2).appendBytes(t1);
      idx = dotIdx + 2;
    }

    out.appendBytes(bb3.copyRange(idx, bb3.length()));

    return out;
  }

}
