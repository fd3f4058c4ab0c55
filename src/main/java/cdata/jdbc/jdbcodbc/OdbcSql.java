package cdata.jdbc.jdbcodbc;

import JalraTor.NativeHandle;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The ODBC calls of the driver, served by the native library jdbc_odbc_jni that
 * NativeLibraryLoader loads. Handles travel as longs; values come back through the holder
 * objects, and buffers are Pointers whose memory the driver reads and writes in place.
 * Character data crosses as UTF-16 (SQL_ATTR_APP_UNICODE_TYPE set to SQL_DD_CP_UTF16 on the
 * environment); the charset arguments name the connection's charset for the narrow calls.
 */
public class OdbcSql {
	public static final short SQL_SUCCESS = 0;
	public static final short SQL_SUCCESS_WITH_INFO = 1;
	public static final short SQL_NO_DATA = 100;
	public static final short SQL_NEED_DATA = 99;
	public static final short SQL_STILL_EXECUTING = 2;
	public static final short SQL_ERROR = -1;
	public static final short SQL_INVALID_HANDLE = -2;

	public static final int SQL_NULL_DATA = -1;
	public static final int SQL_DATA_AT_EXEC = -2;

	public static final int SQL_ATTR_APP_UNICODE_TYPE = 1064;
	public static final long SQL_DD_CP_UTF16 = 1L;

	public static final int SQL_C_CHAR = 1;
	public static final int SQL_C_WCHAR = -8;
	public static final int SQL_C_BINARY = -2;
	public static final int SQL_C_BIT = -7;
	public static final int SQL_C_SSHORT = -15;
	public static final int SQL_C_SLONG = -16;
	public static final int SQL_C_SBIGINT = -25;
	public static final int SQL_C_FLOAT = 7;
	public static final int SQL_C_DOUBLE = 8;
	public static final int SQL_C_NUMERIC = 2;

	private OdbcSql() {
	}

	public static native short SQLAllocEnv(PointerRef environment);
	public static native short SQLSetEnvAttr(long environment, int attribute, long value, int stringLength);
	public static native short SQLFreeEnv(long environment);

	public static native short SQLAllocConnect(long environment, PointerRef connection);
	public static native short SQLFreeConnect(long connection);
	public static native short SQLDisconnect(long connection);
	public static native short SQLDriverConnect(long connection, long windowHandle, String connectionString, StringRef outConnectionString, int driverCompletion, Charset charset);
	public static native short SQLBrowseConnect(long connection, String connectionString, StringRef outConnectionString, Charset charset);
	public static native short SQLSetConnectAttrAsInt(long connection, int attribute, long value);
	public static native short SQLSetConnectOptionAsInt(long connection, int option, int value);
	public static native short SQLGetConnectAttrAsInt(long connection, int attribute, IntegerRef value);
	public static native short SQLGetConnectOptionAsInt(long connection, int option, IntegerRef value);
	public static native short SQLSetConnectAttrAsStr(long connection, int attribute, String value, Charset charset);
	public static native short SQLGetConnectAttrAsStr(long connection, int attribute, StringRef value, Charset charset);
	public static native short SQLGetConnectOptionAsStr(long connection, int option, StringRef value, Charset charset);
	public static native short SQLGetInfoAsInt(long connection, short infoType, IntegerRef value);
	public static native short SQLGetInfoAsString(long connection, short infoType, StringRef value, Charset charset);
	public static native short SQLEndTran(short handleType, long handle, short completionType);
	public static native short SQLTransact(long environment, long connection, int completionType);

	public static native short SQLAllocStmt(long connection, PointerRef statement);
	public static native short SQLFreeHandle(short handleType, long handle);
	public static native short SQLFreeStmt(long statement, int option);
	public static native short SQLGetStmtAttr(long statement, int attribute, Pointer value, int bufferLength, IntegerRef stringLength);
	public static native short SQLGetStmtOption(long statement, int option, Pointer value);
	public static native short SQLSetStmtAttrAsInt(long statement, int attribute, int value);
	public static native short SQLSetStmtOptionAsInt(long statement, int option, int value);
	public static native short SQLCancel(long statement);
	public static native short SQLSetCursorName(long statement, String name, Charset charset);
	public static native short SQLExecDirect(long statement, String sql, Charset charset);
	public static native short SQLPrepare(long statement, String sql, Charset charset);
	public static native short SQLExecute(long statement);
	public static native short SQLNumResultCols(long statement, IntegerRef columnCount);
	public static native short SQLRowCount(long statement, LongRef rowCount);
	public static native short SQLMoreResults(long statement);
	public static native short SQLFetch(long statement);
	public static native short SQLDescribeCol(long statement, int column, StringRef name, ShortRef sqlType, LongRef columnSize, ShortRef decimalDigits, ShortRef nullable);
	public static native short SQLGetData(long statement, int column, short cType, Pointer value, long bufferLength, Pointer indicator);

	public static native short SQLNumParams(long statement, ShortRef parameterCount);
	public static native short SQLDescribeParam(long statement, int parameter, ShortRef sqlType, LongRef parameterSize, ShortRef decimalDigits, ShortRef nullable);
	public static native short SQLBindParameter(long statement, int parameter, short inputOutputType, short cType, short sqlType, long columnSize, short decimalDigits, Pointer value, long bufferLength, Pointer indicator);
	public static native short SQLBindParameterAsLong(long statement, int parameter, short inputOutputType, short cType, short sqlType, long columnSize, short decimalDigits, long value, long bufferLength, Pointer indicator);
	public static native short SQLParamData(long statement, PointerRef token);
	public static native short SQLPutData(long statement, Pointer data, long length);
	public static native short SQLSetDescFieldAsStr(long descriptor, short record, int field, String value, Charset charset);

	public static native short SQLTables(long statement, String catalog, String schema, String table, String tableTypes);
	public static native short SQLColumns(long statement, String catalog, String schema, String table, String column);
	public static native short SQLGetTypeInfo(long statement, short sqlType);
	public static native short SQLPrimaryKeys(long statement, String catalog, String schema, String table);
	public static native short SQLForeignKeys(long statement, String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema, String fkTable);
	public static native short SQLProcedures(long statement, String catalog, String schema, String procedure);
	public static native short SQLProcedureColumns(long statement, String catalog, String schema, String procedure, String column);
	public static native short SQLStatistics(long statement, String catalog, String schema, String table, short unique, short reserved);
	public static native short SQLColumnPrivileges(long statement, String catalog, String schema, String table, String column);
	public static native short SQLTablePrivileges(long statement, String catalog, String schema, String table);
	public static native short SQLSpecialColumns(long statement, short identifierType, String catalog, String schema, String table, short scope, short nullable);

	public static native short SQLGetDiagRec(short handleType, long handle, short record, StringRef sqlState, IntegerRef nativeError, StringRef message);

	public static short checkSQLError(short status, NativeHandle owner, String messageHeader, long odbcVersion) throws SQLException {
		return checkSQLError(status, owner.getHandleType(), owner.getHandle(), owner, messageHeader, odbcVersion);
	}

	/**
	 * Passes success, no-data, need-data and still-executing through; success with info adds the
	 * handle's diagnostics to the owner as warnings; an error throws them as a chained
	 * SQLException. The diagnostics are read with SQLGetDiagRec, which the driver manager serves
	 * for ODBC 2 drivers as well, whatever odbcVersion is.
	 */
	public static short checkSQLError(short status, short handleType, long handle, NativeHandle owner, String messageHeader, long odbcVersion) throws SQLException {
		switch (status) {
		case SQL_SUCCESS:
		case SQL_NO_DATA:
		case SQL_NEED_DATA:
		case SQL_STILL_EXECUTING:
			return status;
		case SQL_SUCCESS_WITH_INFO:
			for (SQLException warning : readDiagnostics(handleType, handle, messageHeader, true)) {
				owner.addWarning((SQLWarning) warning);
			}
			return status;
		case SQL_INVALID_HANDLE:
			throw new SQLException(withHeader(messageHeader, "Invalid ODBC handle"), "HY000", status);
		default:
			List<SQLException> errors = readDiagnostics(handleType, handle, messageHeader, false);
			if (errors.isEmpty())
				throw new SQLException(withHeader(messageHeader, "ODBC call failed with status " + status), "HY000", status);
			for (int i = 1; i < errors.size(); i++)
				errors.get(0).setNextException(errors.get(i));
			throw errors.get(0);
		}
	}

	/**
	 * The handle's diagnostic records, first record first, as warnings or as errors.
	 */
	private static List<SQLException> readDiagnostics(short handleType, long handle, String messageHeader, boolean warnings) {
		List<SQLException> ret = new ArrayList<SQLException>();
		for (short record = 1; ; record++) {
			StringRef state = new StringRef();
			IntegerRef nativeError = new IntegerRef();
			StringRef message = new StringRef();
			short rc = SQLGetDiagRec(handleType, handle, record, state, nativeError, message);
			if (rc != SQL_SUCCESS && rc != SQL_SUCCESS_WITH_INFO)
				return ret;
			String text = withHeader(messageHeader, message.getValue());
			ret.add(warnings
					? new SQLWarning(text, state.getValue(), nativeError.getValue())
					: new SQLException(text, state.getValue(), nativeError.getValue()));
		}
	}

	private static String withHeader(String messageHeader, String message) {
		return messageHeader == null || messageHeader.isEmpty() ? message : messageHeader + ": " + message;
	}
}
