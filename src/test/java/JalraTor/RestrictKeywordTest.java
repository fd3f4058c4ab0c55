package JalraTor;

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
}
