package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.sql.IDataConnection;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RetryingExecutorTest {

	@Test
	void fetchListRetriesWhenTheConnectionIsStillDownAtTheReExecute() throws Exception {
		IDataConnection conn = (IDataConnection) Proxy.newProxyInstance(IDataConnection.class.getClassLoader(),
				new Class<?>[] { IDataConnection.class }, (proxy, method, args) -> null);
		int[] calls = { 0, 0 };
		List<ResultRow> rows = new ArrayList<ResultRow>();
		ErrorHandler request = new ErrorHandler() {
			public void execute() throws Exception {
				if (++calls[0] == 1)
					throw new ConnectionException("connection refused");
			}

			public List<ResultRow> fetchList() throws Exception {
				if (++calls[1] == 1)
					throw new ConnectionException("connection reset");
				return rows;
			}

			public void close() {
			}
		};
		RetryingExecutor retries = new RetryingExecutor(conn, request, 1, 3);
		assertSame(rows, retries.fetchList());
		assertTrue(retries.getErrors().isEmpty());
		assertEquals(2, calls[0]);
	}
}
