/*
 * Wraps an XmlDocumentWriter behind the MessageSink6 interface. Most methods forward a single call
 * to the inner writer and rethrow its checked ProtocolException as an unchecked ChannelException,
 * so callers need no throws clauses. The inner writer is created with this object as its first
 * argument, and onMessage hands each message to the ErrorHandler4 listener when one is set. The
 * getters and setOutput forward without any exception wrapping.
 */
package JalraTor;

import java.io.OutputStream;

/** Wrapper around an XML document writer; protocol errors are rethrown
  * as ChannelException and messages are forwarded to the listener. */
public class XmlWriter implements MessageSink6 {

  private XmlDocumentWriter writer = null;
  private ErrorHandler4 listener = null;

  /**
   * Both shorter constructors chain down to the three-argument one, passing null for the listener
   * and then for the target.
   */
  public XmlWriter()  { this(null); }

  public XmlWriter(ErrorHandler4 listener) { this(listener, null); }

  /**
   * Setup runs with compact turned on: non-strict mode, CRLF line ends, a tab indent and an empty
   * default namespace are applied in that order.
   */
  public XmlWriter(ErrorHandler4 listener, Object target) {
    this.listener = listener;
    // A ProtocolException from any setup step is swallowed, so the steps after it are left
    // unapplied with no error reported.
    try {
      // A null target is replaced by this object; the cast to Object gives both branches of the
      // conditional one type.
      writer = new XmlDocumentWriter(this, target == null ? (Object)this : target);
      writer.compact = true;
      writer.setStrict(false);
      writer.setLineEnd("\r\n");
      writer.setIndent("\t");
      writer.setDefaultNS("");
    } catch (ProtocolException pe) {
      // ignored
    }
    // Runs after the try block, so compact is cleared even when a later setup step threw.
    writer.compact = false;
  }

  public void setListener(ErrorHandler4 lst) {
    this.listener = lst;
  }

  /**
   * Returns the XML written to memory.
   */
  public String getText() {
    return writer.getText();
  }

  public void writeText(String text) {
    try { writer.writeText(text); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  /**
   * Sets an option given as Name=value: IncludeXMLDeclaration or CloseStream.
   */
  public void setOption(String option) {
    try { writer.setOption(option); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void setOutput(OutputStream out) {
    writer.setOutput(out);
  }

  public String getLineEnd() {
    return writer.getIndent();
  }

  public void setLineEnd(String lineEnd) {
    try { writer.setIndent(lineEnd); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public byte[] getBytes() {
    return writer.getBytes();
  }

  public String getLabel() {
    return writer.getDefaultNS();
  }

  public void writeRaw(String value) {
    try { writer.setDefaultNS(value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public String getValueFor(String value) {
    try { return writer.resolveValue(value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void endElement() {
    try { writer.endElement(); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void startElement(String name, String ns) {
    try { writer.startElement(name, ns); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeAttribute(String name, String ns, String value) {
    try { writer.writeAttribute(name, ns, value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeAttribute(String name) {
    try { writer.writeAttribute(name); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void beginElement() {
    try { writer.beginElement(); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeComment(String value) {
    try { writer.writeComment(value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void endDocument() {
    try { writer.endDocument(); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeCdata(String text) {
    try { writer.writeCdata(text); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeTo(OutputStream out) {
    try { writer.writeTo(out); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  /**
   * Calls the inner two-argument writeAttribute overload, separate from the one- and
   * three-argument overloads forwarded above.
   */
  public void writeAttributeValue(String name, String value) {
    try { writer.writeAttribute(name, value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeElement(String name, String ns, String value) {
    try { writer.writeElement(name, ns, value); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeNamespace(String prefix, String ns, String schema) {
    try {
      writer.writeNamespace(prefix, ns, schema);
    }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void setFlags(String name, boolean hide, boolean addchecks) {
    try { writer.setFlags(name, hide, addchecks); }
    catch(ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void flushBuffer() {
    try {
      // Unlike the other forwarding methods, this one skips the call when the inner writer is
      // null.
      if (writer != null) writer.flush();
    } catch (ProtocolException e) {
      throw new ChannelException(e);
    }
  }

  /**
   * Ends the document, closing the output when CloseStream is set.
   */
  public void close() {
    try { writer.endDocument(); }
    catch (ProtocolException pe) { throw new ChannelException(pe); }
  }

  public void writeEntity(String value) {
    try { writer.writeEntity(value); } catch(ProtocolException pe) { throw new ChannelException(pe); }
  }

  // forwards writer messages to the listener

  @Override
  public void onMessage(int type, String message) {
    // Without a listener, for example after the no-argument constructor, messages are dropped
    // without notice.
    if (listener != null) listener.handleError(type, message);
  }

}
