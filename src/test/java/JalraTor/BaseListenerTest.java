package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BaseListenerTest {

	private final List<String> items = new ArrayList<>();
	private final List<String> traces = new ArrayList<>();

	private final ConnectionContext4 context = new ConnectionContext4() {
		public void onTrace(TextBuffer line) {
			traces.add(line.getText());
		}

		public void onBuffer(TextBuffer buffer) {
		}
	};

	private EventRegistry registry() {
		EventRegistry registry = new EventRegistry(context);
		registry.setTarget((name, folder, size, modified, detail) -> items.add(name + "|" + folder + "|" + size + "|" + modified));
		return registry;
	}

	@Test
	void listedBucketsObjectsAndPrefixesBecomeEntries() {
		EventRegistry registry = registry();
		registry.onNotification("photos", "2024-01-02", "id", "owner");
		registry.onRecord("photos", "a/b.jpg", "etag", 42L, "2024-03-04", "owner", "id", "", "", false, true);
		registry.onRecord("photos", "a/c/", "etag", 0L, "2024-03-05", "owner", "id", "", "", false, true);
		registry.onRecord("photos", "gone.jpg", "etag", 7L, "2024-03-06", "owner", "id", "", "v1", true, true);
		registry.onStatus("photos", "a/");
		assertEquals(List.of("photos|true|0|2024-01-02", "a/b.jpg|false|42|2024-03-04", "a/c/|true|0|2024-03-05", "a/|true|0|"), items);
	}

	@Test
	void warningsAndPartsGoToTheConnectionTrace() {
		EventRegistry registry = registry();
		registry.onWarning("404", "no such key");
		registry.onLog(3, "big.bin", "2024-03-04", 5L, "etag", "id", "owner");
		assertEquals(2, traces.size());
		assertTrue(traces.get(0).contains("no such key"));
		assertTrue(traces.get(1).contains("big.bin"));
		assertTrue(items.isEmpty());
	}

	@Test
	void anOwnerThatIsGoneCancelsAndListsNothing() {
		BaseListener closed = new BaseListener(context) {
			@Override
			protected boolean isReady() {
				return false;
			}
		};
		closed.setTarget((name, folder, size, modified, detail) -> items.add(name));
		boolean[] cancel = { false };
		closed.onProgress(10, 100, cancel);
		assertTrue(cancel[0]);
		closed.onStatus("photos", "a/");
		assertTrue(items.isEmpty());

		boolean[] open = { false };
		registry().onProgress(10, 100, open);
		assertFalse(open[0]);
	}
}
