package JalraTor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class ResultSetReader2Test {

	@Test
	void isNullAtIsFalseForAValueAndTrueForANull() throws Exception {
		Object[] values = { "ann", null };
		IResultSet rs = (IResultSet) Proxy.newProxyInstance(IResultSet.class.getClassLoader(), new Class<?>[] { IResultSet.class },
				(proxy, method, args) -> method.getName().equals("getMetadata") ? new ColumnInfo[] { new ColumnInfo("name", "name"), new ColumnInfo("note", "note") }
						: method.getName().equals("next") ? Boolean.TRUE : values[(Integer) args[0]]);
		ResultSetReader2 reader = new ResultSetReader2(null, rs);
		assertTrue(reader.next());
		assertFalse(reader.isNullAt(0));
		assertTrue(reader.isNullAt(1));
	}
}
