package JalraTor;

/**
 * Defines an interface for writing messages to the protocol stream.
 */
public interface MessageWriter2 {
  /**
   * Each writer call emits one message on the stream; the order of calls is the order on the wire.
   */
  public void writeStatus(int statusCode, String message); 
  public void writeWarning(int stateCode, String message);
  public void writeCode(int code); 
  public void writeNotice(int id, String text);
  public void writeAttribute(String name, String value);

  /**
   * The row bytes are passed as one block for the given column count and row number.
   */
  public void writeRow(int columns, long rowNumber, int blockIndex, byte [] rowBlock);
  public void writeBinary(String contentType, byte [] body);
  public void writeColumnMeta(String columnName, String columnType, String nameType, String dataType, String decimals, boolean isQuoted);
  public void writeName(String name);
  public void writeParameter(String name, String value, String dbType, byte [] infoEncoded);
  public void writeResultMeta(byte [] resultsetMeta, String columnSet, String teamType, String nameType, boolean [] isQuoted);
  /**
   * Marks the end of the current row, after its writeRow calls.
   */
  public void writeRowEnd(int columns);
}
