/*
 * Public facade over a ValuePair writer. It exposes write mode, format, line ending, charset and
 * options as int codes with name-based counterparts, forwards document, record and field calls,
 * and rethrows ProtocolException as the unchecked ChannelException. It implements MarkerType by
 * passing onMessage, onData and onRecord to an optional ProtocolListener3 and dropping them when
 * none is set. The constructor creates the writer with this object as callback and the owner
 * defaulting to this.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;

public class WriterOptions implements MarkerType {

  /**
   * Write-mode codes, named CREATE, OVERWRITE and APPEND by the name getter and setter.
   */
  public static final int MODE_CREATE = 0;
  public static final int MODE_OVERWRITE = 1;
  public static final int MODE_APPEND = 2;

  /**
   * Format codes 0 to 6; the name getter throws for any other code the writer reports.
   */
  public static final int FORMAT_AUTOMATIC = 0;
  public static final int FORMAT_BINARY = 1;
  public static final int FORMAT_BIZ_TALK = 2;
  public static final int FORMAT_SEF = 3;
  public static final int FORMAT_BOTS = 4;
  public static final int FORMAT_ALTOVA = 5;
  public static final int FORMAT_JSON = 6;

  /**
   * Line-ending codes, named NONE, CR, LF and CRLF.
   */
  public static final int LINE_NONE = 0;
  public static final int LINE_CR = 1;
  public static final int LINE_LF = 2;
  public static final int LINE_CRLF = 3;

  /**
   * Created once in the constructor and used by every delegating method; flushAndClose is the only
   * one that checks it for null.
   */
  private ValuePair writer;
  /**
   * Optional receiver for the MarkerType callbacks; while null, those callbacks do nothing.
   */
  private ProtocolListener3 listener;

  public WriterOptions() {
    this(null);
  }

  public WriterOptions(ProtocolListener3 listener) {
    this(listener, null);
  }

  public WriterOptions(ProtocolListener3 listener, Object owner) {
    writer = null;
    this.listener = null;
    this.listener = listener;
    try {
      writer = new ValuePair(this, owner == null ? this : owner);
      // The writer is marked closed while validateState(false) runs and the defaults are applied:
      // mode CREATE, empty charset and AUTOMATIC format.
      writer.closed = true;
      writer.validateState(false);
      writer.setWriteMode(MODE_CREATE);
      writer.setCharset("");
      writer.setFormat(FORMAT_AUTOMATIC);
    } catch (ProtocolException proto) {
    }
    // The closed flag is cleared after setup whether or not one of the setup calls threw.
    writer.closed = false;
  }

  /**
   * Replaces the listener the callbacks forward to; passing null stops forwarding.
   */
  public void setListener(ProtocolListener3 listener) {
    this.listener = listener;
  }

  public int getWriteMode() {
    return writer.getWriteMode();
  }

  /**
   * An unknown code raises ProtocolException, which the catch turns into ChannelException, so
   * callers only see the unchecked type.
   */
  public String getWriteModeName() {
    try {
      int writeMode = getWriteMode();
      switch (writeMode) {
        case MODE_CREATE:
          return "CREATE";
        case MODE_OVERWRITE:
          return "OVERWRITE";
        case MODE_APPEND:
          return "APPEND";
        default:
          throw new ProtocolException("The Enum value '" + writeMode + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * The code is passed to the writer without a range check here; a ProtocolException from the
   * writer is rethrown as ChannelException.
   */
  public void setWriteMode(int writeMode) {
    try {
      writer.setWriteMode(writeMode);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Names match case-insensitively, so "append" sets MODE_APPEND (2); null or any other name
   * throws ChannelException wrapping a ProtocolException.
   */
  public void setWriteModeName(String writeModeName) {
    try {
      if (writeModeName == null) {
        throw new ProtocolException("The Enum string value can't be null.");
      }
      if (writeModeName.equalsIgnoreCase("CREATE")) {
        setWriteMode(MODE_CREATE);
      } else if (writeModeName.equalsIgnoreCase("OVERWRITE")) {
        setWriteMode(MODE_OVERWRITE);
      } else if (writeModeName.equalsIgnoreCase("APPEND")) {
        setWriteMode(MODE_APPEND);
      } else {
        throw new ProtocolException("The Enum string value '" + writeModeName + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Returned directly from the writer, without the ChannelException wrapping used by the setters.
   */
  public byte[] getBytes() {
    return writer.getBytes();
  }

  public String getCharset() {
    return writer.getCharset();
  }

  public void setCharset(String charset) {
    try {
      writer.setCharset(charset);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public int getFormat() {
    return writer.getFormat();
  }

  /**
   * Example: code 6 returns "JSON", while 7 throws ChannelException.
   */
  public String getFormatName() {
    try {
      int format = getFormat();
      switch (format) {
        case FORMAT_AUTOMATIC:
          return "AUTOMATIC";
        case FORMAT_BINARY:
          return "BINARY";
        case FORMAT_BIZ_TALK:
          return "BIZ_TALK";
        case FORMAT_SEF:
          return "SEF";
        case FORMAT_BOTS:
          return "BOTS";
        case FORMAT_ALTOVA:
          return "ALTOVA";
        case FORMAT_JSON:
          return "JSON";
        default:
          throw new ProtocolException("The Enum value '" + format + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setFormat(int format) {
    try {
      writer.setFormat(format);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Case is ignored but the underscore is not: "biz_talk" sets FORMAT_BIZ_TALK (2), while
   * "biztalk" throws.
   */
  public void setFormatName(String formatName) {
    try {
      if (formatName == null) {
        throw new ProtocolException("The Enum string value can't be null.");
      }
      if (formatName.equalsIgnoreCase("AUTOMATIC")) {
        setFormat(FORMAT_AUTOMATIC);
      } else if (formatName.equalsIgnoreCase("BINARY")) {
        setFormat(FORMAT_BINARY);
      } else if (formatName.equalsIgnoreCase("BIZ_TALK")) {
        setFormat(FORMAT_BIZ_TALK);
      } else if (formatName.equalsIgnoreCase("SEF")) {
        setFormat(FORMAT_SEF);
      } else if (formatName.equalsIgnoreCase("BOTS")) {
        setFormat(FORMAT_BOTS);
      } else if (formatName.equalsIgnoreCase("ALTOVA")) {
        setFormat(FORMAT_ALTOVA);
      } else if (formatName.equalsIgnoreCase("JSON")) {
        setFormat(FORMAT_JSON);
      } else {
        throw new ProtocolException("The Enum string value '" + formatName + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public int getLineEnding() {
    return writer.getLineEnding();
  }

  /**
   * Example: code 3 returns "CRLF"; a code above 3 throws ChannelException.
   */
  public String getLineEndingName() {
    try {
      int lineEnding = getLineEnding();
      switch (lineEnding) {
        case LINE_NONE:
          return "NONE";
        case LINE_CR:
          return "CR";
        case LINE_LF:
          return "LF";
        case LINE_CRLF:
          return "CRLF";
        default:
          throw new ProtocolException("The Enum value '" + lineEnding + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setLineEnding(int le) {
    try {
      writer.setLineEnding(le);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Example: "lf" sets LINE_LF (2); null or an unknown name throws ChannelException.
   */
  public void setLineEndingName(String le) {
    try {
      if (le == null) {
        throw new ProtocolException("The Enum string value can't be null.");
      }
      if (le.equalsIgnoreCase("NONE")) {
        setLineEnding(LINE_NONE);
      } else if (le.equalsIgnoreCase("CR")) {
        setLineEnding(LINE_CR);
      } else if (le.equalsIgnoreCase("LF")) {
        setLineEnding(LINE_LF);
      } else if (le.equalsIgnoreCase("CRLF")) {
        setLineEnding(LINE_CRLF);
      } else {
        throw new ProtocolException("The Enum string value '" + le + "' is invalid.");
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setOption(String name, String value) {
    try {
      writer.setOption(name, value);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Returns whatever writer.applyConfigProperty yields for the name, the same key that setOption
   * takes.
   */
  public String getOption(String name) {
    try {
      return writer.applyConfigProperty(name);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void clearMarkers() {
    try {
      writer.clearMarkers();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void clearHeaders() {
    try {
      writer.clearHeaders();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void clearFooters() {
    try {
      writer.clearFooters();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public String getText() {
    try {
      return writer.getText();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void flushOutput() {
    try {
      writer.flushOutput();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void closeWriter() {
    try {
      writer.closeWriter();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void openWriter() {
    try {
      writer.openWriter();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setHeaderText(String text) {
    try {
      writer.setHeaderText(text);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void readFrom(InputStream stream) {
    try {
      writer.readFrom(stream);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * The begin and end calls for documents, records and fields are forwarded one to one, each with
   * the same exception wrapping.
   */
  public void beginDocument() {
    try {
      writer.beginDocument();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void endDocument() {
    try {
      writer.endDocument();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void writeTo(OutputStream stream) {
    try {
      writer.writeTo(stream);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void beginRecord() {
    try {
      writer.beginRecord();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void endRecord() {
    try {
      writer.endRecord();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void beginField() {
    try {
      writer.beginField();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void endField() {
    try {
      writer.endField();
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setTagName(String tagName) {
    try {
      writer.setTagName(tagName);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setAttributeName(String attribName) {
    try {
      writer.setAttributeName(attribName);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setNamespace(String ns) {
    try {
      writer.setNamespace(ns);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setPrefix(String prefix) {
    try {
      writer.setPrefix(prefix);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  public void setSuffix(String postfix) {
    try {
      writer.setSuffix(postfix);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * Goes to writer.setEncoding, not to setCharset.
   */
  public void setEncodingName(String encoding) {
    try {
      writer.setEncoding(encoding);
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  /**
   * With a null writer this does nothing; otherwise it calls toggleClosed on the writer.
   */
  public void flushAndClose() {
    try {
      if (writer != null) {
        writer.toggleClosed();
      }
    } catch (ProtocolException proto) {
      throw new ChannelException(proto);
    }
  }

  @Override
  public void onMessage(int level, String text) {
    // Each callback checks the listener at call time, so a listener set later through setListener
    // receives events from then on.
    if (listener != null) {
      listener.onMessage(level, text);
    }
  }

  @Override
  public void onData(byte[] bytes) {
    if (listener != null) {
      listener.onData(bytes);
    }
  }

  @Override
  public void onRecord(int type, String tag, int level, String value, String path, String prefix, int index) {
    if (listener != null) {
      listener.onRecord(type, tag, level, value, path, prefix, index);
    }
  }
}
