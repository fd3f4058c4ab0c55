package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IpBlockerTest {

	@Test
	void theFailureThatReachesTheLimitBlocksOnlyThatAddress() {
		IpBlocker blocker = new IpBlocker();
		for (int i = 1; i < IpBlocker.MAX_FAILED_LOGINS; i++) {
			assertFalse(blocker.recordFailedLogin("10.0.0.1"));
		}
		assertFalse(blocker.isBlocked("10.0.0.1"));
		assertTrue(blocker.recordFailedLogin("10.0.0.1"));
		assertTrue(blocker.isBlocked("10.0.0.1"));
		assertFalse(blocker.recordFailedLogin("10.0.0.1"));
		assertFalse(blocker.isBlocked("10.0.0.2"));
	}
}
