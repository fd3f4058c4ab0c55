package JalraTor;

/** 
 * <b>LogSink</b> interface defines the method used to log a text message,
 * so that log output can be redirected to another logger.
 */
public interface LogSink {
  /**
   * @param logLevel - Logging level to be recorded
   * @param message - Message to be logged
   */
void doLog(int logLevel, String message);
}
