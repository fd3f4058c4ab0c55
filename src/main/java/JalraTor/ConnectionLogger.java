package JalraTor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionLogger {

  /**
   * SimpleDateFormat is not thread-safe, and this shared instance is used outside the lock below.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private static Object lock = new Object();

  public static String logFolder;
  public static String logFileName;
  public static int logLevel;

  /**
   * Log a single message.
   *
   * @param connectionId The connection the message belongs to.
   * @param entry        The text written to the log line.
   * @param level        The level of the message.
   * @param logFolder    The log folder, or null to use the default one.
   * @param fileName     The log file name, or null to use the default one.
   * @param maxLevel     The highest level to log, or -1 to use the default level.
   * @param message      Additional data passed along with the log file.
   */
  static void logMessage(String connectionId, String entry, int level, String logFolder,
                         String fileName, int maxLevel, String message) {

    // A maxLevel of -1 falls back to the class-wide level; messages above the level are dropped.
    int actualLoggingLevel = maxLevel != -1 ? maxLevel : ConnectionLogger.logLevel;
    // An empty or null folder argument returns early, so the class-wide folder fallback below
    // never applies.
    if (StringUtils3.isNullOrEmpty(logFolder))
      return; // Not logging.
    else if (level > actualLoggingLevel)
      return; // Not logging this type of message.

    String formattedDate = dateFormat.format(new Date());

    String connectionPrefix = "[Connection: " + connectionId + "]";

    String line = StringUtils3.format("{0}\t{1}\t{2}\t{3}",
        new String[]{formattedDate, level + "", connectionPrefix, entry});

    // Since logFolder is non-empty by this point, this always picks the argument.
    String actualLogFile = logFolder == null ? ConnectionLogger.logFolder : logFolder;
    String actualLogFileName = fileName == null ? ConnectionLogger.logFileName : fileName;
    writeLine(actualLogFile, line, actualLogFileName, message);
  }

  private static void writeLine(String logFolder, String line, String logFileName, String queryInfo) {
    String infoMessage = "";
    String fileName = StringUtils3.combinePath(logFolder, logFileName);
    StringUtils3.prepareLogFile(fileName, queryInfo);
    try {
      // Only the file write is serialized; path building and log file preparation happen outside
      // the lock.
      synchronized (lock) {
        // ConnectorException from the write is swallowed, so logging never fails the caller.
        ProtectedFiles.writeText(FileUtilSecret.DEFAULT, line, fileName, 2);
      }
    } catch (ConnectorException e) {

    }
  }
}
