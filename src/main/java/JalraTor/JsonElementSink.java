package JalraTor;

/**
 * Level-specific methods, plus log, which takes an explicit int level.
 */
public interface JsonElementSink {
  void info(String message);

  void debug(String message);

  void log(int logLevel, String message);

  void warning(String message);

  void error(String message);
}
