package JalraTor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SignatureSubpacketTest {

	@Test
	void reasonForRevocationEncodesCodeThenUtf8ReasonAndDecodesOnFirstRead() {
		ErrorInfo2 reason = new ErrorInfo2();
		reason.setCode(2);
		reason.setReason("clé perdue");
		byte[] body = reason.getData();
		assertEquals(2, body[0]);
		assertEquals("clé perdue", new String(body, 1, body.length - 1, StandardCharsets.UTF_8));

		ErrorInfo2 parsed = new ErrorInfo2();
		parsed.setData(body, body.length);
		assertEquals(2, parsed.getCode());
		assertEquals("clé perdue", parsed.getReason());
		parsed.setCode(3);
		assertEquals(3, parsed.getData()[0]);
		assertEquals(body.length, parsed.getLength());
	}

	@Test
	void trustSignatureNeedsBothBytes() {
		LevelAmount trust = new LevelAmount();
		trust.setData(new byte[] { 1, 120 }, 2);
		assertEquals(1, trust.getLevel());
		assertEquals(120, trust.getAmount());
		assertArrayEquals(new byte[] { 1, 120 }, trust.getData());

		LevelAmount truncated = new LevelAmount();
		truncated.setData(new byte[] { 1 }, 1);
		assertThrows(ProtocolException.class, truncated::getLevel);
	}
}
