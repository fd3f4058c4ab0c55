package JalraTor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The remoting server starts from RemotingDaemonService, whose connect runs the runtime-key check
 * before the server opens its port.
 */
class MySqlRemotingServerTest {

	@Test
	void theServerOpensOnlyBehindTheLicenceCheck() throws Exception {
		RemotingDaemonService service = new RemotingDaemonService();
		service.setProtocol("MYSQL");
		service.initProtocol();
		Exception refused = assertThrows(Exception.class, service::open);
		assertTrue(refused.getMessage().toLowerCase().contains("license"), refused.getMessage());
	}
}
