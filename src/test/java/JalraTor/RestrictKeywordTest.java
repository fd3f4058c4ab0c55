package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RestrictKeywordTest {

	@Test
	void aCompiledBlockRunsItsContentsOnlyWhenAuthorized() throws Exception {
		XmlNode node = new XmlNode(null, "rsb", "restrict");
		node.source = "<rsb:restrict>x</rsb:restrict>";
		node.end = node.source.length();
		new XmlNode(node, null, "text");
		CodeBuilder builder = new CodeBuilder();
		new RestrictKeyword(node).compile(builder);
		String source = builder.toString();
		assertTrue(source.contains(StringUtils3.NEW_LINE + "if (new RSBRestrictKeyWord(\"rsb:restrict\", 1, "), source);
		assertTrue(source.contains(".isAuthorized(ctx)) {"), source);
	}

	@Test
	void aBlockThatIsNotAuthorizedRunsItsElseBlockWhenNoAuthBaseUrlIsSet() throws Exception {
		ScriptSession script = new ScriptSession(null);
		script.load(null, "test.rsb", "<rsb:script><rsb:restrict user=\"ann\"><rsb:set attr=\"out.a\" value=\"in\"/>"
				+ "<rsb:else><rsb:set attr=\"out.a\" value=\"else\"/></rsb:else></rsb:restrict></rsb:script>", null, null);
		RequestContext context = new RequestContext(null, null, null);
		script.run(context);
		assertEquals("else", context.findItem("out").getAttribute("a"));
	}
}
