package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlWriterTest {

  @Test
  void writesATraceIntoMemoryWithEscapedTextAndAttributes() {
    XmlWriter writer = new XmlWriter();
    writer.setOption("IncludeXMLDeclaration=false");
    writer.startElement("Trace", "");
    writer.startElement("Op", "");
    writer.writeAttribute("desc", "", "a \"b\" & c");
    writer.writeElement("Query", "", "SELECT 1 < 2");
    writer.startElement("Empty", "");
    writer.endElement();
    writer.endElement();
    writer.startElement("Slice", "");
    writer.writeText("x");
    writer.endElement();
    writer.endElement();

    assertEquals("<Trace>\r\n\t<Op desc=\"a &quot;b&quot; &amp; c\">\r\n\t\t<Query>SELECT 1 &lt; 2</Query>"
        + "\r\n\t\t<Empty/>\r\n\t</Op>\r\n\t<Slice>x</Slice>\r\n</Trace>", writer.getText());
  }

  @Test
  void declaresNamespacesOnlyWhereTheyChange() {
    XmlWriter writer = new XmlWriter();
    writer.setOption("IncludeXMLDeclaration=false");
    writer.startElement("p:root", "urn:p");
    writer.writeElement("p:child", "urn:p", null);
    assertEquals("urn:p", writer.getValueFor("p"));
    writer.close();

    assertEquals("<p:root xmlns:p=\"urn:p\">\r\n\t<p:child/>\r\n</p:root>", writer.getText());
  }

  @Test
  void misuseIsReportedToTheListenerAndSkipped() {
    List<String> errors = new ArrayList<String>();
    XmlWriter writer = new XmlWriter((code, message) -> errors.add(code + ":" + message));
    writer.endElement();
    writer.setOption("IncludeXMLDeclaration=false");
    writer.startElement("a", "");
    writer.writeComment("x--y");
    writer.close();

    assertEquals(2, errors.size());
    assertEquals("<a/>", writer.getText());
  }

  @Test
  void appendsToTheFileAndClosesItWhenAsked(@TempDir Path dir) throws Exception {
    File file = dir.resolve("trace.xml").toFile();
    for (int i = 0; i < 2; i++) {
      XmlWriter writer = new XmlWriter();
      writer.setOption("IncludeXMLDeclaration=false");
      writer.setOption("CloseStream=true");
      writer.setOutput(new FileOutputStream(file, true));
      writer.writeElement("T", "", Integer.toString(i));
      writer.close();
    }
    assertEquals("<T>0</T><T>1</T>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  @Test
  void strictWriterRejectsAnEndWithoutAStart() {
    XmlDocumentWriter writer = new XmlDocumentWriter(null, null);
    assertThrows(ProtocolException.class, writer::endElement);
  }
}
