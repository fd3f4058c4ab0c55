package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PropertyReaderTest {

	@Test
	void readAndWriteRequests() {
		PropertyReader read = new PropertyReader("SenderSettleMode[link1]");
		assertTrue(read.isQuery());
		assertTrue(read.isProperty("sendersettlemode"));
		assertEquals("link1", read.getArgument());
		assertEquals(-1, new PropertyReader("LogLevel").getIndex());

		PropertyReader write = new PropertyReader("CommandEOL[2]= \\r\\n ");
		assertFalse(write.isQuery());
		assertEquals("CommandEOL", write.getName());
		assertEquals(2, write.getIndex());
		assertEquals("\\r\\n", write.getValue());
		assertEquals(" \\r\\n ", write.getRawValue());
		assertEquals("", new PropertyReader("Encoding=").getValue());
		assertEquals("a=b", new PropertyReader("Filter=a=b").getValue());
		assertEquals("C:\\tmp dir", new PropertyReader("TempFilePath=\"C:\\tmp dir\"").getPathValue());
	}

	@Test
	void typedValues() {
		assertTrue(new PropertyReader("AllowWeakAlgorithms=True").getBoolean());
		assertTrue(new PropertyReader("x=1").getBoolean());
		assertFalse(new PropertyReader("x= No ").getBoolean());
		assertEquals(31, new PropertyReader("RNGAlgorithm=0x1F").getInt());
		assertEquals(1L << 40, new PropertyReader("MaxMessageSize=1099511627776").getLong());
		assertThrows(ProtocolException.class, () -> new PropertyReader("x[a]=1").getIndex());
		assertThrows(ProtocolException.class, () -> new PropertyReader("x=on").getBoolean());
		assertThrows(ProtocolException.class, () -> new PropertyReader("x=").getBoolean());
		assertThrows(ProtocolException.class, () -> new PropertyReader("x=12b").getInt());
		assertThrows(ProtocolException.class, () -> new PropertyReader("x=4294967296").getInt());
	}

	@Test
	void tlsVersionsFromProtocolBits() throws IOException {
		String[] supported = { "TLSv1", "TLSv1.2", "TLSv1.3" };
		assertArrayEquals(new String[] { "TLSv1", "TLSv1.2" }, TlsSocketFactory.filterProtocols(4032, supported));
		assertArrayEquals(new String[] { "TLSv1.3" }, TlsSocketFactory.filterProtocols(0x3000, supported));
		assertThrows(IOException.class, () -> TlsSocketFactory.filterProtocols(0x30, supported));
	}
}
