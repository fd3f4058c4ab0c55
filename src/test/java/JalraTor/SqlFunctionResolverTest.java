package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cdata.jdbc.jdbcodbc.JDBCODBCConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlSelectStatement;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Function names resolve through a driver connection's resolver, and a SELECT column's formula
 * evaluates through the connection's formula builder and evaluation context.
 */
class SqlFunctionResolverTest {

	@TempDir
	Path dir;

	private Connection open() throws Exception {
		return DriverManager.getConnection("jdbc:jdbcodbc:DRIVER=SQLite3;Database=" + dir.resolve("t.db"));
	}

	private static SqlFormulaColumn formula(String column) throws Exception {
		return (SqlFormulaColumn) ((SqlSelectStatement) SqlParser.Parse("SELECT " + column).getStatement()).getColumns().get(0);
	}

	private static Object select(ConnectionContext context, String column) throws Exception {
		return context.getFormulaBuilder().build(formula(column)).evaluate(context.getEvaluationContext(), null);
	}

	@Test
	void builtinAndUserFunctionsEvaluateAndANameIsRegisteredOnce() throws Exception {
		try (Connection connection = open()) {
			ConnectionContext context = ((JDBCODBCConnection) connection).cdataConnection;
			assertEquals("x", select(context, "ISNULL('', 'x')"));
			assertEquals("a", select(context, "ISNULL('a', 'x')"));
			assertEquals("a", select(context, "CASE WHEN 1 = 1 THEN 'a' ELSE 'b' END"));
			assertEquals("SQLite3", select(context, "SYSTEM_VARIABLE('driver')"));
			assertEquals(12, select(context, "CAST('12' AS INTEGER)"));
			assertEquals("2024-01-02", select(context, "CAST('2024-01-02 10:00:00' AS DATE)").toString());
			Exception type = assertThrows(ConnectorException.class, () -> select(context, "CAST('x' AS FOO)"));
			assertTrue(type.getMessage().contains("Unknown datatype"), type.getMessage());

			Exception unknown = assertThrows(ConnectorException.class, () -> select(context, "NO_SUCH_FUNCTION('abc')"));
			assertTrue(unknown.getMessage().contains("Unknown function"), unknown.getMessage());
			assertEquals("ABC", select(context, "upper('abc')"));
			assertNull(select(context, "UPPER(NULL)"));

			IFunctionResolver resolver = context.getFunctionResolver(null);
			Exception twice = assertThrows(ConnectorException.class, () -> resolver.register(new UpperFunction2()));
			assertTrue(twice.getMessage().contains("already exists"), twice.getMessage());
		}
	}

	@Test
	void theStartupModeAndPrecedenceChooseBetweenBuiltinAndServerFunctions() throws Exception {
		try (Connection connection = open()) {
			ConnectionContext context = ((JDBCODBCConnection) connection).cdataConnection;
			IFunctionResolver resolver = context.getFunctionResolver(null);
			assertInstanceOf(CastFunction.class, resolver.lookup("cast", 1, null));
			assertNull(resolver.lookup("cast", 2, null));

			assertTrue(resolver.lookup("MYFUNC", 2, "FullFunction").isServerSideFunction());
			assertTrue(resolver.lookup("MYFUNC", 2, "UnregisteredFunction").isServerSideFunction());
			assertNull(resolver.lookup("CAST", 2, "UnregisteredFunction"));
			IFunction count = resolver.lookup("COUNT", 2, "UnregisteredFunction");
			assertTrue(count.isAggregateFunction());
			assertEquals(Types.INTEGER, count.getReturnDataType());

			context.registerFunction(new ServerSideFunction("REMOTE_ONLY", 12, 0, 1));
			IFunctionResolver next = context.getFunctionResolver(null);
			assertNull(next.lookup("remote_only", 1, null));
			assertTrue(next.lookup("remote_only", 0, null).isServerSideFunction());

			context.setConnectionProperty("ServerSideFunctions", "my_udf,SCOPE_IDENTITY");
			IFunctionResolver pushed = context.getFunctionResolver(null);
			assertTrue(pushed.resolveFunction(formula("MY_UDF(id)")).isServerSideFunction());
			assertInstanceOf(ScopeIdentityFunction.class, pushed.lookup("scope_identity", 0, null));
			assertEquals(Types.VARCHAR, pushed.lookup("scope_identity", 2, null).getReturnDataType());

			context.setConnectionProperty("SourceResolvesFunctions", "Disable");
			IFunctionResolver local = context.getFunctionResolver(null);
			assertInstanceOf(CountBigFunction.class, local.resolveFunction(formula("COUNT_BIG(id)")));
			assertInstanceOf(StringAggFunction.class, local.resolveFunction(formula("string_agg(name, ',')")));
			assertFalse(local.resolveFunction(formula("MAX(id)")).isServerSideFunction());
		}
	}
}
