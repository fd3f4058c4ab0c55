package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class BerChainElementTest {

	@Test
	void contextWrapperDecodesAnIntegerAndWritesItBack() throws Exception {
		byte[] wrapped = { (byte)0xA0, 0x03, 0x02, 0x01, 0x05 };
		BerChainElement element = new BerChainElement();
		element.decode(wrapped);
		assertArrayEquals(new byte[] { 0x05 }, element.nextBlock.content);
		DerWriter writer = new DerWriter();
		element.encodeTo(writer);
		assertArrayEquals(wrapped, writer.toByteArray());
	}
}
