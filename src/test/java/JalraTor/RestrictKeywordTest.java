package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestrictKeywordTest {

	@TempDir
	Path folder;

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

	@Test
	void aTokenFirstInTheQueryStringIsMarkedAsGivenInTheUrl() throws Exception {
		assertEquals("//true", authorizedUser(null, "t", "@authtoken=t"));
		assertNull(authorizedUser(null, null, null));
	}

	@Test
	void theUserValidationScriptChecksABearerToken() throws Exception {
		assertEquals("Bearer/x/false", authorizedUser("Bearer x", null, null));
		assertNull(authorizedUser("Bearer y", null, null));
	}

	private String authorizedUser(String authorization, String token, String query) throws Exception {
		Path validationScript = folder.resolve("validate.rsb");
		Files.write(validationScript, ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "<rsb:set attr=\"out.user\" value=\"[_input.authscheme]/[_input.password]/[_input.tokeninpath]\"/>"
				+ "<rsb:notequals attr=\"_input.password\" value=\"y\"><rsb:set attr=\"out.authorized\" value=\"true\"/></rsb:notequals>"
				+ "<rsb:push item=\"out\"/></rsb:script>").getBytes(StandardCharsets.UTF_8));
		Path authorizationScript = folder.resolve("authorize.rsb");
		Files.write(authorizationScript, ("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "<rsb:set attr=\"out.authorized\" value=\"true\"/><rsb:push item=\"out\"/></rsb:script>").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> request = new HashMap<>();
		request.put("getMethod", "GET");
		request.put("getParameter", token);
		request.put("getQueryString", query);
		request.put("getUrl", "http://localhost/orders.rsb");
		request.put("getRequestPath", "/orders.rsb");
		request.put("getPathPrefix", "/");
		Map<String, Object> session = new HashMap<>();
		session.put("getRequest", answering(LogSession.HostRequest.class, request));
		session.put("getResponse", answering(LogSession.HostResponse.class, new HashMap<>()));
		RequestContext root = new RequestContext(null, null, null);
		root.options.authBaseUrl = "/";
		RowKey headers = new RowKey("_httpheaders");
		headers.setAttribute("Authorization", authorization);
		root.getItems().put("_httpheaders", headers);
		root.getItems().put("_response", new RowKey("_response"));
		String[] scripts = { ScriptHost.userValidationScript, ScriptHost.authorizationScript };
		ScriptHost.userValidationScript = validationScript.toString();
		ScriptHost.authorizationScript = authorizationScript.toString();
		CurrentContext.setContext(answering(LogSession.class, session));
		try {
			boolean authorized = new RestrictKeyword("ann", null, "orders.rsb").isAuthorized(root);
			return authorized ? ((RsbTemplateAttributes) root.findItem(RsbTemplateAttributes.NAMESPACE_PREFIX)).defaultUser : null;
		} finally {
			CurrentContext.clear();
			ScriptHost.userValidationScript = scripts[0];
			ScriptHost.authorizationScript = scripts[1];
		}
	}

	private static <T> T answering(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}
}
