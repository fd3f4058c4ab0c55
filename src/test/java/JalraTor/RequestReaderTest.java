package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class RequestReaderTest {

	@Test
	void aServletRequestIsReadWithItsLineEndsNormalized() throws Exception {
		ByteArrayInputStream body = new ByteArrayInputStream("a\nb\r\nc".getBytes());
		ServletInputStream in = new ServletInputStream() {
			@Override
			public int read() {
				return body.read();
			}

			@Override
			public boolean isFinished() {
				return body.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
			}
		};
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getInputStream":
						return in;
					case "getHeaderNames":
						return Collections.enumeration(Collections.singletonList("x-RN-Version"));
					case "getHeader":
						return "RosettaNet/V02.00";
					case "getPathInfo":
						return "/inbox";
					default:
						return null;
					}
				});
		RequestReader reader = new RequestReader();
		assertFalse(reader.isLoaded());
		reader.load(request, true);
		assertTrue(reader.isLoaded());
		assertEquals("a\r\nb\r\nc", new String(reader.getBody()));
		assertEquals("RosettaNet/V02.00", reader.getHeaders().getFirst("X-RN-VERSION"));
		assertEquals("/inbox", reader.getPathInfo());
		assertEquals("x-RN-Version: RosettaNet/V02.00\r\n\r\na\r\nb\r\nc", new String(reader.getRawBody()));
	}
}
