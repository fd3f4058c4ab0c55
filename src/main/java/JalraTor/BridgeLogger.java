package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the script engine: messages of a session at a level ("error", "warning" or "info"),
 * and errors with their exception, handed to java.util.logging.
 */
public class BridgeLogger {
    private final Logger logger = Logger.getLogger("JalraTor.script");

    /**
     * The current time in UTC, as ISO 8601 with milliseconds.
     */
    public static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public void log(String sessionId, String level, String message) {
        Level javaLevel = Level.INFO;
        if ("error".equalsIgnoreCase(level)) {
            javaLevel = Level.SEVERE;
        } else if ("warning".equalsIgnoreCase(level)) {
            javaLevel = Level.WARNING;
        }
        this.logger.log(javaLevel, "[" + sessionId + "] " + message);
    }

    public void logException(String message, Exception ex) {
        this.logger.log(Level.SEVERE, message, ex);
    }
}
