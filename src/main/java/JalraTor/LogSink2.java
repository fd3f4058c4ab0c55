/*
 * Logging callback: info, warn and error take a name, text and detail with an optional code or
 * extra string; debug takes one or two messages; cmd takes a size and a line; err takes a full SQL
 * call record; flush is also declared.
 */
package JalraTor;

public interface LogSink2 {

    void info(String name, String text, int code, String detail);

    void info(String name, String text, String detail);

    void flush();

    void warn(String name, String text, int code, String detail);

    void cmd(int size, String line);

    void debug(String msg, String msg2);

    void info(String name, String text, String detail, String extra);

    void warn(String name, String text, String detail);

    void error(String name, String text, String detail);

    void debug(String msg);

    void warn(String name, String text, String detail, String extra);

    void err(int traceType, String call, int errorCode, String errorMessage, String state, String sqlState, String query, int rowCount);
}
