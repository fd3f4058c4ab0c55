package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cdata.sql.ILogModule;
import org.junit.jupiter.api.Test;

class LogCategoryTest {

	@Test
	void detailsGoOnACopy() {
		ILogModule m = LogCategory.HTTP_REQUEST.withConnId("C1").withQryId("Q2").withCode("GET");
		assertNull(LogCategory.HTTP_REQUEST.connId());
		assertEquals("HTTP_REQUEST (GET) conn=C1 qry=Q2", m.build());
	}
}
