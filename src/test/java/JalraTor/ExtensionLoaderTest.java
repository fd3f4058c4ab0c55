package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExtensionLoaderTest {

	public static class SampleOperation implements Transformer {
		public String getDescription() {
			return "<rsb:info desc='sample'/>";
		}

		public void execute(OperationContext context) {
		}
	}

	private static RequestContext contextWith(final List<String> asked) {
		RequestContext context = new RequestContext(null, null, null);
		context.set(SessionManager.OPERATIONS_KEY, new RsbOperations() {
			public Class findClass(String className) {
				asked.add(className);
				return "RSSBUS.SAMPLEOPS.OPERATION".equals(className) ? SampleOperation.class : null;
			}

			public Object resolveValue(String valueName) {
				return null;
			}
		});
		return context;
	}

	@Test
	void anOperationNameIsLoadedThroughItsOpsAlias() throws Exception {
		List<String> asked = new ArrayList<String>();
		Transformer operation = new ExtensionLoader().loadOperation("sampleOperation", contextWith(asked));
		assertInstanceOf(SampleOperation.class, operation);
		assertEquals("RSSBUS.SAMPLEOPS.OPERATION", asked.get(0));
	}

	@Test
	void aNameWithoutAnAliasIsLookedUpAsGivenAndMayBeMissing() {
		List<String> asked = new ArrayList<String>();
		ConnectorException e = assertThrows(ConnectorException.class,
				() -> new ExtensionLoader().loadOperation("Unknown", contextWith(asked)));
		assertEquals("rsb:load_operation", e.getCode());
		assertEquals("RSSBUS.UNKNOWN", asked.get(0));
		assertEquals("UNKNOWN", asked.get(1));
	}
}
