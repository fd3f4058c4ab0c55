package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class KerberosClientWrapperTest {

	private static KerberosClientWrapper client(int port, boolean tcp) {
		KerberosClientWrapper krb = new KerberosClientWrapper();
		krb.setUser("alice@TEST.LOCAL");
		krb.setPassword("secret");
		krb.setSpn("HTTP/db.test.local");
		krb.setKdcHost("127.0.0.1");
		krb.setKdcPort(port);
		krb.setTimeout(1);
		krb.config("MaxAuthRetryCount=1");
		krb.config("USETCP=" + tcp);
		return krb;
	}

	/** KerberosAuthenticator switches transport on these codes: 201 for a silent KDC, 700 for any other failure. */
	@Test
	void requestTicketTellsATimeoutFromOtherFailures() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			ChannelException ex = assertThrows(ChannelException.class, () -> client(silent.getLocalPort(), false).requestTicket());
			assertEquals(201, ex.getCode());
			assertTrue(ex.getMessage().startsWith("Timeout"), ex.getMessage());
		}
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		KerberosClientWrapper krb = client(closed, true);
		ChannelException ex = assertThrows(ChannelException.class, () -> krb.requestTicket());
		assertEquals(700, ex.getCode());
		assertTrue(ex.getMessage().startsWith("System error") && ex.getMessage().endsWith(krb.getKdcHost()), ex.getMessage());
	}
}
