package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SwitchStrategyTest {

	private static ClusterChannel channel(boolean opens) {
		return new ClusterChannel(new TransportChannel() {
			public void open() throws Exception {
				if (!opens) {
					throw new Exception("refused");
				}
			}

			public void close() {
			}
		});
	}

	@Test
	void sequencePassesOverTheExcludedAndTheFailedChannels() throws Exception {
		ClusterChannel a = channel(true);
		ClusterChannel b = channel(false);
		ClusterChannel c = channel(true);
		ClusterChannel[] all = { a, b, c };
		assertThrows(Exception.class, b::open);
		assertTrue(b.isSuspended());
		assertSame(c, new SequenceSwitchStrategy().choose(all, a));
		assertSame(a, new SequenceSwitchStrategy().choose(all, c));
	}

	@Test
	void noUsableChannelRaisesTheStoredErrorUntilTheRetryTimePasses() throws Exception {
		ClusterChannel a = channel(true);
		a.setFailed();
		SwitchStrategy strategy = new SequenceSwitchStrategy();
		Exception cause = new Exception("all down");
		strategy.setError(cause);
		assertSame(cause, assertThrows(Exception.class, () -> strategy.choose(new ClusterChannel[] { a }, null)));
		assertTrue(a.getRetryTime() > ClusterChannel.currentTime());
		assertFalse(a.isReady());
	}

	@Test
	void closingAChannelDropsItsTransactionSettings() throws Exception {
		ClusterChannel a = channel(true);
		a.open();
		a.setReady();
		assertTrue(a.isReady() && a.isConnected());
		a.close();
		assertFalse(a.isReady());
		assertTrue(a.isIdle());
	}
}
