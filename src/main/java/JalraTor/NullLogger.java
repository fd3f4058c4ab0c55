/*
 * A shared logger that discards everything: setters, log calls and message methods do nothing, and
 * the single instance comes from getInstance.
 */
package JalraTor;

import cdata.sql.ILogModule;
import cdata.sql.ILogger;

public class NullLogger implements ILogger {
    private NullLogger() {
    }

    private static NullLogger INSTANCE = new NullLogger();

    public static NullLogger getInstance() {
        return INSTANCE;
    }

    public void setWriter(LogWriter2 writer) {
    }

    public void setListener(NameIndexListener listener) {
    }

    public void logQuietly(String message) {
    }

    public void logDebug(String message) {
    }

    public void logTrace(String message) {
    }

    @Override
    public int getVerbosity() {
        // Zero verbosity matches isEnabled rejecting every level.
        return 0;
    }

    @Override
    public boolean isEnabled(int level, ILogModule module) {
        // Always false, so callers that check isEnabled first skip building log messages.
        return false;
    }

    @Override
    public void log(int level, ILogModule module, String message, Object... args) {
    }

    @Override
    public void log(int level, ILogModule module, byte[] data, int offset, int length) {
    }

    @Override
    public void log(int level, ILogModule module, Throwable e) {
    }

    public String formatThrowable(Throwable e) {
        // Gives an empty string for any throwable, including null.
        return "";
    }
}
