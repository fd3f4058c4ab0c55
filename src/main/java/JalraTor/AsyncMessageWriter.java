package JalraTor;

/**
 * Defines an interface for writing messages.
 */
public interface AsyncMessageWriter extends SessionBase, ProtocolWriter {
  /**
   * Writes one log entry of the given type and qualifier.
   */
  public void writeLog(String messageType, int qualifier, String payload);
 
  public void writeTimed(String moduleName, String messageId, boolean appendName, long startTime, String remoteHost);

  /**
   * Signals the end of the current message sequence with the given flags.
   */
  public void writeEnd(int flags);
  public void writeMessage(int flags, String msg);
  public void writeDetail(int flags, String msg);
  public void writeSize(int recordCount);

  public void writeBlock(int flags, long code, int keys, byte [] address);

  public void writeData(String chunkName, byte [] buffer);

  public void writeStatus(int code, String text);
}
