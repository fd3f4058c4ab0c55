package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SshChannelTest {

	@Test
	void anIntTimeoutIsTheChannelsTimeout() {
		SshChannel tunnel = new SshChannel(null, "tunnel1", "direct-tcpip");
		tunnel.setTimeout(30);
		assertEquals(30L, tunnel.getTimeout());
	}
}
