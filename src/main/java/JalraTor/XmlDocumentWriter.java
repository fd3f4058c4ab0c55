package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/** Writes an XML document element by element, into memory or onto an output stream.
  * Misuse is an error in strict mode; otherwise it is reported to the message sink and skipped. */
class XmlDocumentWriter {

  static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

  /** While true, no line ends or indents are written. */
  boolean compact = false;

  private final MessageSink6 sink;
  private boolean strict = true;
  private String lineEnd = "\n";
  private String indent = "";
  private String defaultNS = "";
  private boolean includeDeclaration = true;
  private boolean closeStream = false;
  private boolean started = false;
  private OutputStream output;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /** Open elements, innermost last, each with the namespaces it declares. */
  private final ArrayList<String> names = new ArrayList<String>();
  private final ArrayList<HashMap<String, String>> scopes = new ArrayList<HashMap<String, String>>();
  private boolean tagOpen = false;
  private boolean inlineContent = false;
  private int hiddenDepth = 0;
  private final HashMap<String, boolean[]> flags = new HashMap<String, boolean[]>();

  XmlDocumentWriter(MessageSink6 sink, Object target) {
    this.sink = sink;
    if (target instanceof OutputStream) output = (OutputStream) target;
  }

  void setStrict(boolean strict) { this.strict = strict; }

  String getLineEnd() { return lineEnd; }

  void setLineEnd(String lineEnd) { this.lineEnd = lineEnd == null ? "" : lineEnd; }

  String getIndent() { return indent; }

  void setIndent(String indent) { this.indent = indent == null ? "" : indent; }

  String getDefaultNS() { return defaultNS; }

  void setDefaultNS(String ns) {
    if (!names.isEmpty()) fail(302, "The default namespace can only be set before the root element.");
    else defaultNS = ns == null ? "" : ns;
  }

  /** Sets an option given as Name=value: IncludeXMLDeclaration or CloseStream. */
  void setOption(String option) {
    int eq = option.indexOf('=');
    String name = (eq < 0 ? option : option.substring(0, eq)).trim();
    boolean value = eq < 0 || "true".equalsIgnoreCase(option.substring(eq + 1).trim());
    if (name.equalsIgnoreCase("IncludeXMLDeclaration")) includeDeclaration = value;
    else if (name.equalsIgnoreCase("CloseStream")) closeStream = value;
    else fail(301, "Unknown option: " + name);
  }

  void setOutput(OutputStream out) { this.output = out; }

  /** Elements named name are left out of the output with their content when hide is set; with
    * addchecks their name is checked to be a valid XML name. */
  void setFlags(String name, boolean hide, boolean addchecks) {
    flags.put(name, new boolean[] { hide, addchecks });
  }

  /** The namespace bound to prefix in the open elements, the default namespace for "". */
  String resolveValue(String prefix) {
    String key = prefix == null ? "" : prefix;
    if (key.equals("xml")) return "http://www.w3.org/XML/1998/namespace";
    for (int i = scopes.size() - 1; i >= 0; i--) {
      String ns = scopes.get(i).get(key);
      if (ns != null) return ns;
    }
    if (key.isEmpty()) return defaultNS;
    fail(303, "Undeclared namespace prefix: " + key);
    return null;
  }

  void startElement(String name, String ns) {
    boolean[] f = flags.get(name);
    if (hiddenDepth > 0 || (f != null && f[0])) {
      hiddenDepth++;
      return;
    }
    if (f != null && f[1] && !isName(name)) {
      fail(304, "Invalid element name: " + name);
      return;
    }
    closeStartTag();
    if (!started && includeDeclaration) write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    if (started || includeDeclaration) newLine(names.size());
    started = true;
    write("<" + name);
    names.add(name);
    scopes.add(new HashMap<String, String>());
    tagOpen = true;
    inlineContent = false;
    if (names.size() == 1 && !defaultNS.isEmpty() && name.indexOf(':') < 0) declare("", defaultNS);
    if (ns != null && !ns.isEmpty()) {
      int colon = name.indexOf(':');
      String prefix = colon > 0 ? name.substring(0, colon) : "";
      if (!ns.equals(resolveQuietly(prefix))) declare(prefix, ns);
    }
  }

  /** Ends the start tag of the current element, so that its content follows. */
  void beginElement() {
    if (hiddenDepth > 0) return;
    if (!tagOpen) fail(305, "No start tag is open.");
    else closeStartTag();
  }

  void writeAttribute(String name) {
    writeAttribute(name, "");
  }

  void writeAttribute(String name, String value) {
    if (hiddenDepth > 0) return;
    if (!tagOpen) {
      fail(305, "Attribute " + name + " written outside a start tag.");
      return;
    }
    write(" " + name + "=\"" + StringUtils3.xmlEncode(value == null ? "" : value, true) + "\"");
  }

  /** An attribute in namespace ns; a prefixed name has its prefix declared when needed. */
  void writeAttribute(String name, String ns, String value) {
    int colon = name.indexOf(':');
    if (colon > 0 && ns != null && !ns.isEmpty() && !ns.equals(resolveQuietly(name.substring(0, colon))))
      declare(name.substring(0, colon), ns);
    writeAttribute(name, value);
  }

  /** Declares prefix (the default namespace when empty) for ns on the current element, with the
    * schema location of ns when schema is given. */
  void writeNamespace(String prefix, String ns, String schema) {
    String key = prefix == null ? "" : prefix;
    declare(key, ns == null ? "" : ns);
    if (schema != null && !schema.isEmpty()) {
      if (!XSI_NAMESPACE.equals(resolveQuietly("xsi"))) declare("xsi", XSI_NAMESPACE);
      writeAttribute("xsi:schemaLocation", ns + " " + schema);
    }
  }

  void writeText(String text) {
    if (hiddenDepth > 0 || text == null) return;
    if (!inElement("Text")) return;
    closeStartTag();
    write(StringUtils3.xmlEncode(text, false));
    inlineContent = true;
  }

  void writeCdata(String text) {
    if (hiddenDepth > 0) return;
    if (!inElement("CDATA")) return;
    closeStartTag();
    write("<![CDATA[" + (text == null ? "" : text.replace("]]>", "]]]]><![CDATA[>")) + "]]>");
    inlineContent = true;
  }

  void writeEntity(String name) {
    if (hiddenDepth > 0) return;
    if (!inElement("An entity reference")) return;
    closeStartTag();
    write("&" + name + ";");
    inlineContent = true;
  }

  void writeComment(String text) {
    if (hiddenDepth > 0) return;
    String value = text == null ? "" : text;
    if (value.contains("--") || value.endsWith("-")) {
      fail(306, "A comment may not hold \"--\" or end with \"-\".");
      return;
    }
    closeStartTag();
    if (started) newLine(names.size());
    started = true;
    write("<!--" + value + "-->");
    inlineContent = false;
  }

  /** Writes a whole element: its start tag, value as text, and its end tag. */
  void writeElement(String name, String ns, String value) {
    startElement(name, ns);
    writeText(value);
    endElement();
  }

  void endElement() {
    if (hiddenDepth > 0) {
      hiddenDepth--;
      return;
    }
    if (names.isEmpty()) {
      fail(307, "No element is open.");
      return;
    }
    String name = names.remove(names.size() - 1);
    scopes.remove(scopes.size() - 1);
    if (tagOpen) {
      write("/>");
      tagOpen = false;
    } else {
      if (!inlineContent) newLine(names.size());
      write("</" + name + ">");
    }
    inlineContent = false;
  }

  /** Ends every open element and flushes the output, closing it when CloseStream is set. */
  void endDocument() {
    hiddenDepth = 0;
    while (!names.isEmpty()) endElement();
    flush();
    if (output != null && closeStream) {
      try { output.close(); }
      catch (IOException e) { throw new ProtocolException(e); }
    }
  }

  void flush() {
    if (output == null) return;
    try { output.flush(); }
    catch (IOException e) { throw new ProtocolException(e); }
  }

  /** What was written to memory, that is everything when no output stream is set. */
  byte[] getBytes() { return buffer.toByteArray(); }

  String getText() { return new String(buffer.toByteArray(), StandardCharsets.UTF_8); }

  void writeTo(OutputStream out) {
    try { buffer.writeTo(out); }
    catch (IOException e) { throw new ProtocolException(e); }
  }

  private void declare(String prefix, String ns) {
    if (!tagOpen) {
      fail(305, "Namespace " + ns + " declared outside a start tag.");
      return;
    }
    writeAttribute(prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, ns);
    scopes.get(scopes.size() - 1).put(prefix, ns);
  }

  private String resolveQuietly(String prefix) {
    for (int i = scopes.size() - 1; i >= 0; i--) {
      String ns = scopes.get(i).get(prefix);
      if (ns != null) return ns;
    }
    return prefix.isEmpty() ? "" : null;
  }

  private boolean inElement(String what) {
    if (!names.isEmpty()) return true;
    fail(307, what + " written outside an element.");
    return false;
  }

  private void closeStartTag() {
    if (!tagOpen) return;
    write(">");
    tagOpen = false;
  }

  private void newLine(int depth) {
    if (compact) return;
    StringBuilder sb = new StringBuilder(lineEnd);
    for (int i = 0; i < depth; i++) sb.append(indent);
    write(sb.toString());
  }

  private void write(String s) {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    try {
      if (output != null) output.write(bytes);
      else buffer.write(bytes);
    } catch (IOException e) {
      throw new ProtocolException(e);
    }
  }

  private void fail(int code, String message) {
    if (strict) throw new ProtocolException(code, message);
    if (sink != null) sink.onMessage(code, message);
  }

  private static boolean isName(String name) {
    if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) return false;
    for (int i = 1; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':')) return false;
    }
    return true;
  }
}
