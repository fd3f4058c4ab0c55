package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CodeBuilderTest {

  @Test
  void builderIsChosenByLanguageAndRefusesUnknownOnes() throws Exception {
    assertEquals("Java", SourceBuilder.create(null).languageName());
    assertTrue(SourceBuilder.create("JSP") instanceof JspCodeBuilderInfo);
    ConnectorException ex = assertThrows(ConnectorException.class, () -> SourceBuilder.create("cobol"));
    assertEquals("Unsupported compile language: cobol.", ex.getMessage());
  }

  @Test
  void keywordCallsQuoteTextAndWriteVariablesAndLiteralsAsThemselves() throws Exception {
    CodeBuilder builder = new CodeBuilder();
    CodeVariable stream = new CodeVariable();
    stream.name = "streamVal";
    builder.append("if (RSBIfKeyWord.Exec(");
    builder.appendNew("RSBIfKeyWord", "rsb:if", "say \"hi\"", Integer.valueOf(2), Boolean.TRUE, null, stream)
        .append(", ").appendContext().append(")) {").newLine().indent().append("x = 1").endStatement()
        .outdent().append("}");

    assertEquals("if (RSBIfKeyWord.Exec(new RSBIfKeyWord(\"rsb:if\", \"say \\\"hi\\\"\", 2, true, null, streamVal), ctx)) {"
        + StringUtils3.NEW_LINE + "  x = 1;" + StringUtils3.NEW_LINE + "}", builder.toString());
  }

  @Test
  void declaredKeywordsAndVariablesGetNumberedNamesUntilReleased() throws Exception {
    CodeBuilder builder = new CodeBuilder();
    assertEquals("rSBRestrictKeyWord", builder.declareNew("RSBRestrictKeyWord", "rsb:restrict"));
    assertEquals("rSBRestrictKeyWord1", builder.declareNew("RSBRestrictKeyWord", "rsb:restrict"));
    assertTrue(builder.toString().startsWith("RSBRestrictKeyWord rSBRestrictKeyWord = new RSBRestrictKeyWord(\"rsb:restrict\")"));

    assertEquals("exr", builder.newVariable("exr"));
    assertEquals("exr1", builder.newVariable("exr"));
    assertEquals("exr1", builder.releaseVariable("exr"));
    assertEquals("exr", builder.getVariable("exr"));
    builder.releaseVariable("exr");
    assertThrows(ConnectorException.class, () -> builder.getVariable("exr"));
  }
}
