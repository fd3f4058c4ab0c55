package cdata.jdbc.jdbcodbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JalraTor.NativeHandle;
import JalraTor.SqlValueConverter;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ODBC calls through the native library (stubs/, built by .ci/run into target/native) against
 * a SQLite file through Debian's SQLite ODBC driver.
 */
class OdbcSqlTest {

	@TempDir
	Path dir;

	private long env;
	private Handle dbc;
	private Handle stmt;

	/** The ODBC handle a diagnostic is read from. */
	private static class Handle implements NativeHandle {
		final long handle;
		final short type;

		Handle(long handle, short type) {
			this.handle = handle;
			this.type = type;
		}

		public long getHandle() { return handle; }
		public short getHandleType() { return type; }
		public short checkError(short code) throws SQLException { return OdbcSql.checkSQLError(code, this, "", 3L); }
		public short checkError(short code, String message) throws SQLException { return OdbcSql.checkSQLError(code, this, message, 3L); }
		public void addWarning(SQLWarning warning) { }
		public Charset getCharset() { return null; }
	}

	@BeforeAll
	static void loadLibrary() {
		System.load(Paths.get("target/native/libjdbc_odbc_jni.so").toAbsolutePath().toString());
	}

	@BeforeEach
	void connect() throws SQLException {
		PointerRef ref = new PointerRef();
		assertEquals(OdbcSql.SQL_SUCCESS, OdbcSql.SQLAllocEnv(ref));
		env = ref.getValue();
		OdbcSql.SQLSetEnvAttr(env, 200, 3L, 0);
		OdbcSql.SQLAllocConnect(env, ref);
		dbc = new Handle(ref.getValue(), (short) 2);
		dbc.checkError(OdbcSql.SQLDriverConnect(dbc.handle, 0L, "DRIVER=SQLite3;Database=" + dir.resolve("t.db"), new StringRef(), 1, null));
		dbc.checkError(OdbcSql.SQLAllocStmt(dbc.handle, ref));
		stmt = new Handle(ref.getValue(), (short) 3);
	}

	@AfterEach
	void disconnect() {
		OdbcSql.SQLFreeHandle((short) 3, stmt.handle);
		OdbcSql.SQLDisconnect(dbc.handle);
		OdbcSql.SQLFreeConnect(dbc.handle);
		OdbcSql.SQLFreeEnv(env);
	}

	@Test
	void boundParametersComeBackThroughGetData() throws SQLException {
		stmt.checkError(OdbcSql.SQLExecDirect(stmt.handle, "CREATE TABLE t (id INTEGER, name VARCHAR(20))", null));
		stmt.checkError(OdbcSql.SQLPrepare(stmt.handle, "INSERT INTO t VALUES (?, ?)", null));
		Pointer id = Pointer.getInstance(-1, OdbcSql.SQL_C_SLONG);
		id.setAsInt(42);
		Pointer name = Pointer.getInstance(20, OdbcSql.SQL_C_WCHAR);
		name.setAsString("Grüße", null);
		Pointer nts = Pointer.getInstance(8);
		nts.setAsLong(-3);
		stmt.checkError(OdbcSql.SQLBindParameter(stmt.handle, 1, (short) 1, (short) OdbcSql.SQL_C_SLONG, (short) 4, 10, (short) 0, id, 4, null));
		stmt.checkError(OdbcSql.SQLBindParameter(stmt.handle, 2, (short) 1, (short) OdbcSql.SQL_C_WCHAR, (short) -9, 20, (short) 0, name, 20, nts));
		stmt.checkError(OdbcSql.SQLExecute(stmt.handle));
		LongRef rows = new LongRef();
		stmt.checkError(OdbcSql.SQLRowCount(stmt.handle, rows));
		assertEquals(1, rows.getValue());

		OdbcSql.SQLFreeStmt(stmt.handle, 3);
		stmt.checkError(OdbcSql.SQLExecDirect(stmt.handle, "SELECT id, name FROM t", null));
		IntegerRef columns = new IntegerRef();
		stmt.checkError(OdbcSql.SQLNumResultCols(stmt.handle, columns));
		assertEquals(2, columns.getValue());
		StringRef column = new StringRef();
		stmt.checkError(OdbcSql.SQLDescribeCol(stmt.handle, 2, column, new ShortRef(), new LongRef(), new ShortRef(), new ShortRef()));
		assertEquals("name", column.getValue());
		assertEquals(OdbcSql.SQL_SUCCESS, OdbcSql.SQLFetch(stmt.handle));
		Pointer value = Pointer.getInstance(-1, OdbcSql.SQL_C_SLONG);
		Pointer text = Pointer.getInstance(64, OdbcSql.SQL_C_WCHAR);
		Pointer indicator = Pointer.getInstance(8);
		stmt.checkError(OdbcSql.SQLGetData(stmt.handle, 1, (short) OdbcSql.SQL_C_SLONG, value, 4, indicator));
		stmt.checkError(OdbcSql.SQLGetData(stmt.handle, 2, (short) OdbcSql.SQL_C_WCHAR, text, 64, indicator));
		assertEquals(42, value.getAsInt());
		assertEquals("Grüße", text.getAsString(null));
		assertEquals(OdbcSql.SQL_NO_DATA, OdbcSql.SQLFetch(stmt.handle));
	}

	@Test
	void aTimestampStructReachesTheDriverAsWritten() throws SQLException {
		stmt.checkError(OdbcSql.SQLExecDirect(stmt.handle, "CREATE TABLE e (at TIMESTAMP)", null));
		stmt.checkError(OdbcSql.SQLPrepare(stmt.handle, "INSERT INTO e VALUES (?)", null));
		Pointer at = Pointer.getInstance(-1, 93);
		SqlValueConverter.setAsObject(at, Timestamp.valueOf("2024-02-29 10:11:12.5"), null);
		stmt.checkError(OdbcSql.SQLBindParameter(stmt.handle, 1, (short) 1, (short) 93, (short) 93, 23, (short) 3, at, 16, null));
		stmt.checkError(OdbcSql.SQLExecute(stmt.handle));

		OdbcSql.SQLFreeStmt(stmt.handle, 3);
		stmt.checkError(OdbcSql.SQLExecDirect(stmt.handle, "SELECT at FROM e", null));
		assertEquals(OdbcSql.SQL_SUCCESS, OdbcSql.SQLFetch(stmt.handle));
		Pointer back = Pointer.getInstance(-1, 93);
		stmt.checkError(OdbcSql.SQLGetData(stmt.handle, 1, (short) 93, back, 16, Pointer.getInstance(8)));
		assertEquals(Timestamp.valueOf("2024-02-29 10:11:12.5"), SqlValueConverter.getAs(back, Timestamp.class, null));
	}

	@Test
	void anErrorIsThrownWithTheDriversDiagnostics() {
		SQLException e = assertThrows(SQLException.class,
				() -> stmt.checkError(OdbcSql.SQLExecDirect(stmt.handle, "SELECT * FROM missing_table", null), "Query"));
		assertTrue(e.getMessage().startsWith("Query: "), e.getMessage());
		assertTrue(e.getMessage().contains("no such table"), e.getMessage());
		assertEquals(5, e.getSQLState().length());
	}

	@Test
	void aNumericStructKeepsSignAndScale() {
		Pointer numeric = Pointer.getInstance(-1, OdbcSql.SQL_C_NUMERIC);
		numeric.setAsBigDecimal(new BigDecimal("-12345678901234567890.125"));
		assertEquals(new BigDecimal("-12345678901234567890.125"), numeric.getAsBigDecimal());
	}

	@Test
	void aStringLongerThanItsBufferIsRefused() {
		Pointer narrow = Pointer.getInstance(4, OdbcSql.SQL_C_WCHAR);
		assertThrows(TypeConversionException.class, () -> narrow.setAsString("abc", null));
	}
}
