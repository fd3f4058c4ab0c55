/*
 * Stand-in for the native library jdbc_odbc_jni, which the driver loads through
 * NativeLibraryLoader and which is not to be had. It implements exactly the native methods of
 * cdata.jdbc.jdbcodbc.OdbcSql, handing each call on to the ODBC driver manager (unixODBC):
 * handles travel as jlong, values come back through the Java holder objects (PointerRef,
 * IntegerRef, ShortRef, LongRef, StringRef), and a Pointer's memory is the address of its direct
 * ByteBuffer. Character data goes through the wide (W) calls, UTF-16 as in Java strings, so the
 * charset arguments are not needed here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sql.h>
#include <sqlext.h>
#include <sqlucode.h>

#define H(x) ((SQLHANDLE)(intptr_t)(x))
#define STR_CHARS 4096

static void set_value(JNIEnv *env, jobject holder, const char *sig, jvalue value)
{
    if (holder == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, holder);
    jmethodID set = (*env)->GetMethodID(env, cls, "setValue", sig);
    if (set != NULL)
        (*env)->CallVoidMethodA(env, holder, set, &value);
}

static void set_long(JNIEnv *env, jobject holder, jlong v) { jvalue j; j.j = v; set_value(env, holder, "(J)V", j); }
static void set_int(JNIEnv *env, jobject holder, jint v) { jvalue j; j.i = v; set_value(env, holder, "(I)V", j); }
static void set_short(JNIEnv *env, jobject holder, jshort v) { jvalue j; j.s = v; set_value(env, holder, "(S)V", j); }

/* chars: length in SQLWCHARs, or -1 for a NUL-terminated text */
static void set_string(JNIEnv *env, jobject holder, const SQLWCHAR *text, jsize chars)
{
    if (chars < 0)
        for (chars = 0; text[chars] != 0; chars++)
            ;
    jvalue j;
    j.l = (*env)->NewString(env, (const jchar *)text, chars);
    set_value(env, holder, "(Ljava/lang/String;)V", j);
}

/* A NUL-terminated UTF-16 copy of the string, or NULL for null; free with free(). */
static SQLWCHAR *wide(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    jsize len = (*env)->GetStringLength(env, s);
    SQLWCHAR *ret = malloc((len + 1) * sizeof(SQLWCHAR));
    (*env)->GetStringRegion(env, s, 0, len, (jchar *)ret);
    ret[len] = 0;
    return ret;
}

static SQLSMALLINT wide_len(const SQLWCHAR *s)
{
    return s == NULL ? 0 : SQL_NTS;
}

/* The memory of a Pointer: its direct buffer's address, NULL for a null or freed Pointer. */
static void *address(JNIEnv *env, jobject pointer, jlong *capacity)
{
    if (capacity != NULL)
        *capacity = 0;
    if (pointer == NULL)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, pointer);
    jfieldID fid = (*env)->GetFieldID(env, cls, "buffer", "Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->GetObjectField(env, pointer, fid);
    if (buffer == NULL)
        return NULL;
    if (capacity != NULL)
        *capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    return (*env)->GetDirectBufferAddress(env, buffer);
}

/* Stores an integer attribute into a Pointer that may be narrower than SQLULEN. */
static void store_integer(void *target, jlong capacity, SQLULEN value)
{
    if (target == NULL)
        return;
    if (capacity >= (jlong)sizeof(SQLULEN))
        *(SQLULEN *)target = value;
    else if (capacity >= 4)
        *(SQLUINTEGER *)target = (SQLUINTEGER)value;
    else if (capacity >= 2)
        *(SQLUSMALLINT *)target = (SQLUSMALLINT)value;
}

#define JNI(name) JNIEXPORT jshort JNICALL Java_cdata_jdbc_jdbcodbc_OdbcSql_##name

JNI(SQLAllocEnv)(JNIEnv *env, jclass c, jobject out)
{
    SQLHENV h = SQL_NULL_HENV;
    SQLRETURN rc = SQLAllocEnv(&h);
    set_long(env, out, (jlong)(intptr_t)h);
    return rc;
}

JNI(SQLSetEnvAttr)(JNIEnv *env, jclass c, jlong h, jint attr, jlong value, jint len)
{
    return SQLSetEnvAttr(H(h), attr, (SQLPOINTER)(intptr_t)value, len);
}

JNI(SQLFreeEnv)(JNIEnv *env, jclass c, jlong h)
{
    return SQLFreeEnv(H(h));
}

JNI(SQLAllocConnect)(JNIEnv *env, jclass c, jlong henv, jobject out)
{
    SQLHDBC h = SQL_NULL_HDBC;
    SQLRETURN rc = SQLAllocConnect(H(henv), &h);
    set_long(env, out, (jlong)(intptr_t)h);
    return rc;
}

JNI(SQLFreeConnect)(JNIEnv *env, jclass c, jlong h)
{
    return SQLFreeConnect(H(h));
}

JNI(SQLDisconnect)(JNIEnv *env, jclass c, jlong h)
{
    return SQLDisconnect(H(h));
}

JNI(SQLDriverConnect)(JNIEnv *env, jclass c, jlong h, jlong hwnd, jstring in, jobject out, jint completion, jobject charset)
{
    SQLWCHAR *w = wide(env, in);
    SQLWCHAR buf[STR_CHARS];
    SQLSMALLINT len = 0;
    SQLRETURN rc = SQLDriverConnectW(H(h), (SQLHWND)(intptr_t)hwnd, w, wide_len(w), buf, STR_CHARS, &len, (SQLUSMALLINT)completion);
    free(w);
    if (SQL_SUCCEEDED(rc))
        set_string(env, out, buf, len < STR_CHARS ? len : STR_CHARS - 1);
    return rc;
}

JNI(SQLBrowseConnect)(JNIEnv *env, jclass c, jlong h, jstring in, jobject out, jobject charset)
{
    SQLWCHAR *w = wide(env, in);
    SQLWCHAR buf[STR_CHARS];
    SQLSMALLINT len = 0;
    SQLRETURN rc = SQLBrowseConnectW(H(h), w, wide_len(w), buf, STR_CHARS, &len);
    free(w);
    if (SQL_SUCCEEDED(rc) || rc == SQL_NEED_DATA)
        set_string(env, out, buf, len < STR_CHARS ? len : STR_CHARS - 1);
    return rc;
}

JNI(SQLSetConnectAttrAsInt)(JNIEnv *env, jclass c, jlong h, jint attr, jlong value)
{
    return SQLSetConnectAttr(H(h), attr, (SQLPOINTER)(intptr_t)value, 0);
}

JNI(SQLSetConnectOptionAsInt)(JNIEnv *env, jclass c, jlong h, jint option, jint value)
{
    return SQLSetConnectOption(H(h), (SQLUSMALLINT)option, (SQLULEN)value);
}

JNI(SQLGetConnectAttrAsInt)(JNIEnv *env, jclass c, jlong h, jint attr, jobject out)
{
    SQLULEN value = 0;
    SQLRETURN rc = SQLGetConnectAttr(H(h), attr, &value, sizeof value, NULL);
    if (SQL_SUCCEEDED(rc))
        set_int(env, out, (jint)value);
    return rc;
}

JNI(SQLGetConnectOptionAsInt)(JNIEnv *env, jclass c, jlong h, jint option, jobject out)
{
    SQLULEN value = 0;
    SQLRETURN rc = SQLGetConnectOption(H(h), (SQLUSMALLINT)option, &value);
    if (SQL_SUCCEEDED(rc))
        set_int(env, out, (jint)value);
    return rc;
}

JNI(SQLSetConnectAttrAsStr)(JNIEnv *env, jclass c, jlong h, jint attr, jstring value, jobject charset)
{
    SQLWCHAR *w = wide(env, value);
    SQLRETURN rc = SQLSetConnectAttrW(H(h), attr, w, w == NULL ? 0 : SQL_NTS);
    free(w);
    return rc;
}

JNI(SQLGetConnectAttrAsStr)(JNIEnv *env, jclass c, jlong h, jint attr, jobject out, jobject charset)
{
    SQLWCHAR buf[STR_CHARS];
    SQLINTEGER len = 0;
    buf[0] = 0;
    SQLRETURN rc = SQLGetConnectAttrW(H(h), attr, buf, sizeof buf, &len);
    if (SQL_SUCCEEDED(rc)) {
        buf[STR_CHARS - 1] = 0;
        set_string(env, out, buf, -1);
    }
    return rc;
}

JNI(SQLGetConnectOptionAsStr)(JNIEnv *env, jclass c, jlong h, jint option, jobject out, jobject charset)
{
    SQLWCHAR buf[STR_CHARS];
    buf[0] = 0;
    SQLRETURN rc = SQLGetConnectOptionW(H(h), (SQLUSMALLINT)option, buf);
    if (SQL_SUCCEEDED(rc)) {
        buf[STR_CHARS - 1] = 0;
        set_string(env, out, buf, -1);
    }
    return rc;
}

JNI(SQLGetInfoAsInt)(JNIEnv *env, jclass c, jlong h, jshort info, jobject out)
{
    SQLUINTEGER value = 0;
    SQLRETURN rc = SQLGetInfo(H(h), (SQLUSMALLINT)info, &value, sizeof value, NULL);
    if (SQL_SUCCEEDED(rc))
        set_int(env, out, (jint)value);
    return rc;
}

JNI(SQLGetInfoAsString)(JNIEnv *env, jclass c, jlong h, jshort info, jobject out, jobject charset)
{
    SQLWCHAR buf[STR_CHARS];
    SQLSMALLINT len = 0;
    buf[0] = 0;
    SQLRETURN rc = SQLGetInfoW(H(h), (SQLUSMALLINT)info, buf, sizeof buf, &len);
    if (SQL_SUCCEEDED(rc)) {
        buf[STR_CHARS - 1] = 0;
        set_string(env, out, buf, -1);
    }
    return rc;
}

JNI(SQLEndTran)(JNIEnv *env, jclass c, jshort type, jlong h, jshort completion)
{
    return SQLEndTran(type, H(h), completion);
}

JNI(SQLTransact)(JNIEnv *env, jclass c, jlong henv, jlong hdbc, jint completion)
{
    return SQLTransact(H(henv), H(hdbc), (SQLUSMALLINT)completion);
}

JNI(SQLAllocStmt)(JNIEnv *env, jclass c, jlong hdbc, jobject out)
{
    SQLHSTMT h = SQL_NULL_HSTMT;
    SQLRETURN rc = SQLAllocStmt(H(hdbc), &h);
    set_long(env, out, (jlong)(intptr_t)h);
    return rc;
}

JNI(SQLFreeHandle)(JNIEnv *env, jclass c, jshort type, jlong h)
{
    return SQLFreeHandle(type, H(h));
}

JNI(SQLFreeStmt)(JNIEnv *env, jclass c, jlong h, jint option)
{
    return SQLFreeStmt(H(h), (SQLUSMALLINT)option);
}

JNI(SQLGetStmtAttr)(JNIEnv *env, jclass c, jlong h, jint attr, jobject value, jint buflen, jobject outlen)
{
    jlong capacity;
    void *target = address(env, value, &capacity);
    SQLINTEGER len = 0;
    SQLRETURN rc;
    if (capacity < (jlong)sizeof(SQLULEN)) {
        SQLULEN tmp = 0;
        rc = SQLGetStmtAttr(H(h), attr, &tmp, buflen, &len);
        if (SQL_SUCCEEDED(rc))
            store_integer(target, capacity, tmp);
    } else {
        rc = SQLGetStmtAttr(H(h), attr, target, buflen, &len);
    }
    if (SQL_SUCCEEDED(rc))
        set_int(env, outlen, len);
    return rc;
}

JNI(SQLGetStmtOption)(JNIEnv *env, jclass c, jlong h, jint option, jobject value)
{
    jlong capacity;
    void *target = address(env, value, &capacity);
    SQLULEN tmp = 0;
    SQLRETURN rc = SQLGetStmtOption(H(h), (SQLUSMALLINT)option, &tmp);
    if (SQL_SUCCEEDED(rc))
        store_integer(target, capacity, tmp);
    return rc;
}

JNI(SQLSetStmtAttrAsInt)(JNIEnv *env, jclass c, jlong h, jint attr, jint value)
{
    return SQLSetStmtAttr(H(h), attr, (SQLPOINTER)(intptr_t)value, 0);
}

JNI(SQLSetStmtOptionAsInt)(JNIEnv *env, jclass c, jlong h, jint option, jint value)
{
    return SQLSetStmtOption(H(h), (SQLUSMALLINT)option, (SQLULEN)value);
}

JNI(SQLCancel)(JNIEnv *env, jclass c, jlong h)
{
    return SQLCancel(H(h));
}

JNI(SQLSetCursorName)(JNIEnv *env, jclass c, jlong h, jstring name, jobject charset)
{
    SQLWCHAR *w = wide(env, name);
    SQLRETURN rc = SQLSetCursorNameW(H(h), w, wide_len(w));
    free(w);
    return rc;
}

JNI(SQLExecDirect)(JNIEnv *env, jclass c, jlong h, jstring sql, jobject charset)
{
    SQLWCHAR *w = wide(env, sql);
    SQLRETURN rc = SQLExecDirectW(H(h), w, w == NULL ? 0 : SQL_NTS);
    free(w);
    return rc;
}

JNI(SQLPrepare)(JNIEnv *env, jclass c, jlong h, jstring sql, jobject charset)
{
    SQLWCHAR *w = wide(env, sql);
    SQLRETURN rc = SQLPrepareW(H(h), w, w == NULL ? 0 : SQL_NTS);
    free(w);
    return rc;
}

JNI(SQLExecute)(JNIEnv *env, jclass c, jlong h)
{
    return SQLExecute(H(h));
}

JNI(SQLNumResultCols)(JNIEnv *env, jclass c, jlong h, jobject out)
{
    SQLSMALLINT count = 0;
    SQLRETURN rc = SQLNumResultCols(H(h), &count);
    if (SQL_SUCCEEDED(rc))
        set_int(env, out, count);
    return rc;
}

JNI(SQLRowCount)(JNIEnv *env, jclass c, jlong h, jobject out)
{
    SQLLEN count = 0;
    SQLRETURN rc = SQLRowCount(H(h), &count);
    if (SQL_SUCCEEDED(rc))
        set_long(env, out, count);
    return rc;
}

JNI(SQLMoreResults)(JNIEnv *env, jclass c, jlong h)
{
    return SQLMoreResults(H(h));
}

JNI(SQLFetch)(JNIEnv *env, jclass c, jlong h)
{
    return SQLFetch(H(h));
}

JNI(SQLDescribeCol)(JNIEnv *env, jclass c, jlong h, jint col, jobject name, jobject type, jobject size, jobject digits, jobject nullable)
{
    SQLWCHAR buf[STR_CHARS];
    SQLSMALLINT len = 0, t = 0, d = 0, n = 0;
    SQLULEN s = 0;
    SQLRETURN rc = SQLDescribeColW(H(h), (SQLUSMALLINT)col, buf, STR_CHARS, &len, &t, &s, &d, &n);
    if (SQL_SUCCEEDED(rc)) {
        set_string(env, name, buf, len < STR_CHARS ? len : STR_CHARS - 1);
        set_short(env, type, t);
        set_long(env, size, (jlong)s);
        set_short(env, digits, d);
        set_short(env, nullable, n);
    }
    return rc;
}

JNI(SQLGetData)(JNIEnv *env, jclass c, jlong h, jint col, jshort ctype, jobject value, jlong buflen, jobject indicator)
{
    return SQLGetData(H(h), (SQLUSMALLINT)col, ctype, address(env, value, NULL), (SQLLEN)buflen, (SQLLEN *)address(env, indicator, NULL));
}

JNI(SQLNumParams)(JNIEnv *env, jclass c, jlong h, jobject out)
{
    SQLSMALLINT count = 0;
    SQLRETURN rc = SQLNumParams(H(h), &count);
    if (SQL_SUCCEEDED(rc))
        set_short(env, out, count);
    return rc;
}

JNI(SQLDescribeParam)(JNIEnv *env, jclass c, jlong h, jint param, jobject type, jobject size, jobject digits, jobject nullable)
{
    SQLSMALLINT t = 0, d = 0, n = 0;
    SQLULEN s = 0;
    SQLRETURN rc = SQLDescribeParam(H(h), (SQLUSMALLINT)param, &t, &s, &d, &n);
    if (SQL_SUCCEEDED(rc)) {
        set_short(env, type, t);
        set_long(env, size, (jlong)s);
        set_short(env, digits, d);
        set_short(env, nullable, n);
    }
    return rc;
}

JNI(SQLBindParameter)(JNIEnv *env, jclass c, jlong h, jint param, jshort io, jshort ctype, jshort sqltype, jlong colsize, jshort digits, jobject value, jlong buflen, jobject indicator)
{
    return SQLBindParameter(H(h), (SQLUSMALLINT)param, io, ctype, sqltype, (SQLULEN)colsize, digits,
                            address(env, value, NULL), (SQLLEN)buflen, (SQLLEN *)address(env, indicator, NULL));
}

JNI(SQLBindParameterAsLong)(JNIEnv *env, jclass c, jlong h, jint param, jshort io, jshort ctype, jshort sqltype, jlong colsize, jshort digits, jlong value, jlong buflen, jobject indicator)
{
    return SQLBindParameter(H(h), (SQLUSMALLINT)param, io, ctype, sqltype, (SQLULEN)colsize, digits,
                            (SQLPOINTER)(intptr_t)value, (SQLLEN)buflen, (SQLLEN *)address(env, indicator, NULL));
}

JNI(SQLParamData)(JNIEnv *env, jclass c, jlong h, jobject out)
{
    SQLPOINTER token = NULL;
    SQLRETURN rc = SQLParamData(H(h), &token);
    set_long(env, out, (jlong)(intptr_t)token);
    return rc;
}

JNI(SQLPutData)(JNIEnv *env, jclass c, jlong h, jobject data, jlong len)
{
    return SQLPutData(H(h), address(env, data, NULL), (SQLLEN)len);
}

JNI(SQLSetDescFieldAsStr)(JNIEnv *env, jclass c, jlong h, jshort rec, jint field, jstring value, jobject charset)
{
    SQLWCHAR *w = wide(env, value);
    SQLRETURN rc = SQLSetDescFieldW(H(h), rec, (SQLSMALLINT)field, w, w == NULL ? 0 : SQL_NTS);
    free(w);
    return rc;
}

JNI(SQLTables)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table, jstring types)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table), *y = wide(env, types);
    SQLRETURN rc = SQLTablesW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t), y, wide_len(y));
    free(a); free(b); free(t); free(y);
    return rc;
}

JNI(SQLColumns)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table, jstring column)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table), *n = wide(env, column);
    SQLRETURN rc = SQLColumnsW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t), n, wide_len(n));
    free(a); free(b); free(t); free(n);
    return rc;
}

JNI(SQLGetTypeInfo)(JNIEnv *env, jclass c, jlong h, jshort type)
{
    return SQLGetTypeInfo(H(h), type);
}

JNI(SQLPrimaryKeys)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table);
    SQLRETURN rc = SQLPrimaryKeysW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t));
    free(a); free(b); free(t);
    return rc;
}

JNI(SQLForeignKeys)(JNIEnv *env, jclass c, jlong h, jstring pkCat, jstring pkSchem, jstring pkTable, jstring fkCat, jstring fkSchem, jstring fkTable)
{
    SQLWCHAR *a = wide(env, pkCat), *b = wide(env, pkSchem), *t = wide(env, pkTable);
    SQLWCHAR *x = wide(env, fkCat), *y = wide(env, fkSchem), *z = wide(env, fkTable);
    SQLRETURN rc = SQLForeignKeysW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t), x, wide_len(x), y, wide_len(y), z, wide_len(z));
    free(a); free(b); free(t); free(x); free(y); free(z);
    return rc;
}

JNI(SQLProcedures)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring proc)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *p = wide(env, proc);
    SQLRETURN rc = SQLProceduresW(H(h), a, wide_len(a), b, wide_len(b), p, wide_len(p));
    free(a); free(b); free(p);
    return rc;
}

JNI(SQLProcedureColumns)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring proc, jstring column)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *p = wide(env, proc), *n = wide(env, column);
    SQLRETURN rc = SQLProcedureColumnsW(H(h), a, wide_len(a), b, wide_len(b), p, wide_len(p), n, wide_len(n));
    free(a); free(b); free(p); free(n);
    return rc;
}

JNI(SQLStatistics)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table, jshort unique, jshort reserved)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table);
    SQLRETURN rc = SQLStatisticsW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t), unique, reserved);
    free(a); free(b); free(t);
    return rc;
}

JNI(SQLColumnPrivileges)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table, jstring column)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table), *n = wide(env, column);
    SQLRETURN rc = SQLColumnPrivilegesW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t), n, wide_len(n));
    free(a); free(b); free(t); free(n);
    return rc;
}

JNI(SQLTablePrivileges)(JNIEnv *env, jclass c, jlong h, jstring cat, jstring schem, jstring table)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table);
    SQLRETURN rc = SQLTablePrivilegesW(H(h), a, wide_len(a), b, wide_len(b), t, wide_len(t));
    free(a); free(b); free(t);
    return rc;
}

JNI(SQLSpecialColumns)(JNIEnv *env, jclass c, jlong h, jshort type, jstring cat, jstring schem, jstring table, jshort scope, jshort nullable)
{
    SQLWCHAR *a = wide(env, cat), *b = wide(env, schem), *t = wide(env, table);
    SQLRETURN rc = SQLSpecialColumnsW(H(h), type, a, wide_len(a), b, wide_len(b), t, wide_len(t), scope, nullable);
    free(a); free(b); free(t);
    return rc;
}

JNI(SQLGetDiagRec)(JNIEnv *env, jclass c, jshort type, jlong h, jshort rec, jobject state, jobject nativeError, jobject message)
{
    SQLWCHAR st[6], buf[STR_CHARS];
    SQLINTEGER err = 0;
    SQLSMALLINT len = 0;
    SQLRETURN rc = SQLGetDiagRecW(type, H(h), rec, st, &err, buf, STR_CHARS, &len);
    if (SQL_SUCCEEDED(rc)) {
        st[5] = 0;
        set_string(env, state, st, -1);
        set_int(env, nativeError, err);
        set_string(env, message, buf, len < STR_CHARS ? len : STR_CHARS - 1);
    }
    return rc;
}
