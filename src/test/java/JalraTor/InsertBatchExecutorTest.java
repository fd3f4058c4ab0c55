package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlTable;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class InsertBatchExecutorTest {

	@Test
	void aRowThatFailsToInsertIsNotCountedAsInserted() throws Exception {
		String[] ids = { "1", "dup", "3" };
		int[] row = { -1 };
		IResultSet data = (IResultSet) Proxy.newProxyInstance(IResultSet.class.getClassLoader(), new Class<?>[] { IResultSet.class },
				(proxy, method, args) -> method.getName().equals("getMetadata") ? new ColumnInfo[] { new ColumnInfo("id", "id") }
						: method.getName().equals("next") ? ++row[0] < ids.length : ids[row[0]]);
		CacheConnection db = (CacheConnection) Proxy.newProxyInstance(CacheConnection.class.getClassLoader(), new Class<?>[] { CacheConnection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("executeQuery") && "dup".equals(((QueryParameterCollection) args[1]).get(0).getOriginalValue()))
						throw new ConnectorException("", "duplicate key");
					return null;
				});
		BatchResult result = new InsertBatchExecutor(db).writeResultSet(data, SqlTable.createBuilder("t").build(), new WriteOptions());
		assertEquals(2, result.successCount);
		assertNotNull(result.lastError);
	}
}
